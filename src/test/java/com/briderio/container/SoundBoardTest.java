/*
 * Checks that playSound and stopSound calls sent to the main activity run the page's playAudioFile
 * and stopAudioFile scripts by index. After 250 ms of looper time, the one-shot sound at index 2
 * has been stopped and the looping one at index 1 has not. An explicit stop ends index 1. A replay
 * at index 2 whose data source throws leaves nothing there for a later stop.
 */
package com.briderio.container;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundBoardTest extends AppTestSupport {

    @Test
    public void soundsPlayByIndexLoopAndStop() throws Exception {
        installContent();
        MainActivity main = launch().get();
        call(main, "{method: 'playSound', file: '" + audioFile("loop.wav") + "', index: 1, loop: true}");
        call(main, "{method: 'playSound', file: '" + audioFile("once.wav") + "', index: 2, loop: false}");
        assertTrue(scripts(main).contains("briderioContainer.playAudioFile(1);"));
        assertTrue(scripts(main).contains("briderioContainer.playAudioFile(2);"));

        // Advances the paused main looper's clock by 250 ms and runs every task due by then, which
        // lets the one-shot sound's stop come through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(scripts(main).contains("briderioContainer.stopAudioFile(2);"));
        assertFalse(scripts(main).contains("briderioContainer.stopAudioFile(1);"));

        call(main, "{method: 'stopSound', index: 1}");
        assertTrue(scripts(main).contains("briderioContainer.stopAudioFile(1);"));

        // an index whose replay fails has nothing left to stop
        String missing = audioFile("once.wav").replace("once.wav", "missing.wav");
        // Robolectric's ShadowMediaPlayer throws this IOException when setDataSource is given that
        // data source, so this replay fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("missing"));
        call(main, "{method: 'playSound', file: '" + missing + "', index: 2, loop: false}");
        call(main, "{method: 'stopSound', index: 2}");
        // A count of exactly one means only the earlier stop of index 2 is present; the stopSound
        // after the failed replay added no second one.
        assertEquals(1, Collections.frequency(scripts(main), "briderioContainer.stopAudioFile(2);"));
    }
}
