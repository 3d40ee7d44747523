/*
 * Checks the music player driven from the page. A playlist of three audio files is played, skipped
 * forward and back, and shuffled and unshuffled both while playing and while paused. It is then
 * repeated continuously and stopped. Each song start is reported as
 * briderioContainer.startedPlaying with a 1-based position in the current order, and lastStarted
 * finds the newest such script.
 */
package com.briderio.container;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MusicTest extends AppTestSupport {

    /**
     * Searches from the end so that earlier starts are ignored; returns null when no song has
     * started.
     */
    private static String lastStarted(MainActivity main) {
        List<String> scripts = scripts(main);
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).startsWith("briderioContainer.startedPlaying(")) {
                return scripts.get(i);
            }
        }
        return null;
    }

    @Test
    public void playlistPlaysSkipsShufflesRepeatsAndStops() throws Exception {
        installContent();
        MainActivity main = launch().get();
        call(main, "{method: 'setPlaylist', files: ['" + audioFile("a.wav") + "', '" + audioFile("b.wav") + "', '" + audioFile("c.wav") + "']}");
        call(main, "{method: 'playMusic'}");
        assertEquals("briderioContainer.startedPlaying(1);", lastStarted(main));
        call(main, "{method: 'nextSong'}");
        assertEquals("briderioContainer.startedPlaying(2);", lastStarted(main));

        // shuffling puts the playing song first, unshuffling gives back its place
        call(main, "{method: 'setShuffle', shuffle: 1}");
        call(main, "{method: 'playMusic'}");
        // The playing second song moves to the front of the shuffled order, so it reports position
        // 1.
        assertEquals("briderioContainer.startedPlaying(1);", lastStarted(main));
        call(main, "{method: 'setShuffle', shuffle: 0}");
        call(main, "{method: 'playMusic'}");
        // Unshuffling restores the original order, in which that song is position 2 again.
        assertEquals("briderioContainer.startedPlaying(2);", lastStarted(main));
        // the same while the song is paused
        call(main, "{method: 'setShuffle', shuffle: 1}");
        call(main, "{method: 'stopMusic'}");
        call(main, "{method: 'setShuffle', shuffle: 0}");
        call(main, "{method: 'playMusic'}");
        assertEquals("briderioContainer.startedPlaying(2);", lastStarted(main));

        call(main, "{method: 'prevSong'}");
        // From position 2, the first step back reaches 1 and the second wraps to the last song, 3.
        call(main, "{method: 'prevSong'}");
        assertEquals("briderioContainer.startedPlaying(3);", lastStarted(main));

        // continuous play with the playlist repeated: the last song goes on with the first
        call(main, "{method: 'setRepeatMode', mode: 1}");
        // Repeat mode 1 repeats the whole list; idling the main looper for 150 ms lets playback
        // move on from the last song to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals("briderioContainer.startedPlaying(1);", lastStarted(main));

        call(main, "{method: 'stopMusic'}");
        assertEquals("briderioContainer.stopMusicPlayer();", scripts(main).get(scripts(main).size() - 1));
    }

    @Test
    public void shuffleSetBeforeThePlaylistShufflesIt() throws Exception {
        installContent();
        MainActivity main = launch().get();
        // A shuffle set before there is any playlist still applies to the list that follows, and
        // playback starts at position 1 of that order.
        call(main, "{method: 'setShuffle', shuffle: 1}");
        call(main, "{method: 'setPlaylist', files: ['" + audioFile("a.wav") + "', '" + audioFile("b.wav") + "']}");
        call(main, "{method: 'playMusic'}");
        assertEquals("briderioContainer.startedPlaying(1);", lastStarted(main));
    }
}
