package com.briderio.container.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.briderio.container.Config;
import com.briderio.container.general.WebViewActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SoundBoard implements MediaPlayer.OnCompletionListener {
    /**
     * Each index maps to an entry holding "player" (a MediaPlayer) and "background" (a Boolean).
     */
    HashMap <Integer, HashMap<String, Object>> board;
    private WebViewActivity context;

    // SoundBoard is a collection of sound files keyed by index.
    // Each sound file has a separate MediaPlayer for playback, which ensures that they are individually controllable
    public SoundBoard(WebViewActivity c) {
        context = c;
        board = new HashMap<Integer,HashMap<String,Object>>();

    }

    public void playFile(String file, int index, boolean loop, boolean playInBackground) {
        MediaPlayer mp;
        HashMap<String,Object> entry;
        if (board.containsKey(index)) {
            // Media Player already added to soundboard. Prepare local copies.
            entry = board.get(index);
            mp = (MediaPlayer) entry.get("player");

            // A reused player is stopped and reset to idle so it can take a new data source.
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.reset();


        } else {
            entry = new HashMap<String,Object>();
            mp = new MediaPlayer();
        }


        try {
            // prepare() below is synchronous, so a remote URL blocks the caller until it is ready.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                // Play online file using remote link
                mp.setDataSource(file);
            } else if (Config.enableContentUpdates) {
                // Play updated file from filesystem.
                mp.setDataSource(file);
            } else if (Config.apkxDownloader) {
                // No data source is set for files in the expansion package
            } else {
                // Play file from APK (assets)
                AssetFileDescriptor descriptor = context.getAssets().openFd(file.replaceFirst("android_asset","").replace("//","/").replaceFirst("//",""));
                mp.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            }
           // Prepare player for playback
            mp.setLooping(loop);
            // Without a data source, as in the expansion-package branch, prepare throws. The
            // player is then released and the index left out of the board.
            mp.prepare();
            mp.start();
            // The entry is stored only after a successful start, so stopFile ignores an index
            // whose start failed. put replaces any earlier entry for the index.
            mp.setOnCompletionListener(this);

            // Add player with soundfile linked to active board (this ensures that we can stop the soundfile individually)
            entry.put("background",playInBackground);
            entry.put("player",mp);
            board.put(index,entry);

            context.executeJS("briderioContainer.playAudioFile("+index+");");
        } catch (Exception e) {
            e.printStackTrace();
            board.remove(index);
            mp.release();
        }

    }

    public void stopFile(int i) {
        // Stop the player for this index and notify the page
        if (board.containsKey(i)) {
            // The entry stays in the board after stop, and playFile resets the player before
            // reuse.
            MediaPlayer mp = (MediaPlayer) board.get(i).get("player");
            mp.stop();

            context.executeJS("briderioContainer.stopAudioFile("+i+");");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Notify the page for every index that uses the finished player
        Iterator<Map.Entry<Integer, HashMap<String, Object>>> it = board.entrySet().iterator();
        // Several indexes may hold the same player, so every match is reported. Looping players
        // never complete.
        while (it.hasNext()) {
            Map.Entry<Integer, HashMap<String,Object>> pairs = it.next();
            int i = pairs.getKey();
            HashMap<String,Object> entry = pairs.getValue();
            MediaPlayer entryPlayer = (MediaPlayer) entry.get("player");
            if (entryPlayer.equals(mp)) {
                context.executeJS("briderioContainer.stopAudioFile("+i+");");
            }
        }



    }
}
