/*
 * Plays a list of audio file paths through one lazily created MediaPlayer and reports start and
 * stop to the page through briderioContainer calls. Track numbers are 1-based. playlist holds the
 * play order, shuffled or not, while originalPlaylist keeps the order as given. setPlaylist loads
 * track 1; play, stop, next and prev drive the player, and onCompletion advances according to
 * continiousPlaying and repeatMode.
 */
package com.briderio.container.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.briderio.container.Config;
import com.briderio.container.general.L;
import com.briderio.container.general.WebViewActivity;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Random;

public class Music implements MediaPlayer.OnCompletionListener {
    public MediaPlayer player;
    public LinkedList<String> playlist;
    public LinkedList<String> originalPlaylist;
    public int repeatMode = 0; // 0 = No repeat, 1 = repeat playlist, 2 = repeat song
    public int continiousPlaying = 1;
    public int shuffle = 0;
    /**
     * 1-based position in playlist; prepareSong reads playlist.get(currentTrack-1).
     */
    public int currentTrack = 1;
    private WebViewActivity context;


    public Music(WebViewActivity c) {
        player = null;
        context = c;
        originalPlaylist = new LinkedList<String>();
        playlist = new LinkedList<String>();
    }

    // Returns a random integer between the lower and upper bound, both inclusive.
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }
    public void prepareSong(int index) {
        if (player == null) {
            player = new MediaPlayer();
        }

        currentTrack = index;

        try{
            if (player.isPlaying()) {
                player.stop();
            }
            // reset returns the player to its idle state, which is needed before a new data source
            // can be set.
            player.reset();

            if (Config.enableContentUpdates)
            {
                FileInputStream fis = new FileInputStream(playlist.get(currentTrack-1));
                FileDescriptor fd =   fis.getFD();
                player.setDataSource(fd);
                fis.close();
            }
            else if (!Config.apkxDownloader)
            {
                // Removes the first "android_asset" and collapses doubled slashes to turn the
                // stored path into an asset path for openFd.
                AssetFileDescriptor descriptor = context.getAssets().openFd(playlist.get(currentTrack-1).replaceFirst("android_asset","").replace("//","/").replaceFirst("//",""));
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            // With apkxDownloader set and content updates off, no data source has been set, so
            // prepare throws and only the log line below records it.
            player.prepare();

            player.setLooping(false);
            player.setOnCompletionListener(this);
        } catch (Exception e) {
            L.d(this,"error with preparing song");
        }
    }

    public void setPlaylist(LinkedList<String> list) {
        // equals compares element by element, so passing an equal list keeps the current track and
        // order.
        if (!originalPlaylist.equals(list)) {

            originalPlaylist = list;
            // Shallow copy, so shuffling reorders playlist without touching originalPlaylist.
            playlist = (LinkedList) list.clone();

            if (shuffle == 1) {
                shufflePlaylist();
            }

            // Load song into player
            prepareSong(1);
        }
    }

    public void play() {
        context.executeJS("briderioContainer.stopMusicPlayer();");

        // Requires a prepared player, which means setPlaylist or prepareSong must have run first.
        player.start();
        context.executeJS("briderioContainer.startedPlaying(" + currentTrack + ");");
    }

    public void stop() {
        context.executeJS("briderioContainer.stopMusicPlayer();");

        player.pause();
    }

    private void shufflePlaylist() {
        LinkedList<String> new_list = new LinkedList<String>();

        // Put current song at the beginning of our new list
        if (player != null && player.isPlaying()) {
            new_list.add(playlist.get(currentTrack-1));
            playlist.remove(currentTrack - 1);
        }

        while (playlist.size() > 0) {
            int index = randInt(1,playlist.size());
            new_list.add(playlist.get(index-1));
            playlist.remove(index-1);
        }

        playlist = new_list;
        currentTrack = 1;
    }

    // stop decides whether the prepared track starts playing right away;
    // onCompletion passes false and starts playback itself
    public void next(boolean stop) {

        // Wraps past the end: with three tracks, 3 becomes 4%4=0, which the check below turns into
        // 1.
        if (repeatMode == 1) currentTrack = (currentTrack+1)%(playlist.size()+1);
        else if (repeatMode == 2) ; // Replay track, therefore do nothing
        else  currentTrack += 1;


        if (currentTrack == 0)
            currentTrack += 1;

        // Without repeat, stepping past the last track prepares nothing. For example, three tracks
        // at track 3 give 4, which is then clamped back to 3.
        if ((repeatMode != 0) || (currentTrack <= playlist.size())) {
            prepareSong(currentTrack);
            if (stop) play();
        }

        if (currentTrack > playlist.size())
            currentTrack = playlist.size();

    }

    public void next( ) {
        next(true);
    }

    public void prev() {
        currentTrack -= 1;
        // Going back from track 1 wraps to the last track.
        if (currentTrack < 1)
            currentTrack = playlist.size();

        prepareSong(currentTrack);
        play();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        context.executeJS("briderioContainer.stopMusicPlayer();");
        player.stop();
        if (continiousPlaying == 1) {
            int oldtrack = currentTrack;
            next(false);
            int newtrack = currentTrack;

            // Play if a new song was selected or the song repeats
            if ((oldtrack != newtrack) || (repeatMode == 2)) {
                if (newtrack <= playlist.size()) {
                    prepareSong(currentTrack);
                    play();
                }
            }
        }
    }

    public void updateShuffle() {
        if (shuffle == 1) {
            shufflePlaylist();
        } else {
            // Determine track in original playlist link
            if (!playlist.isEmpty()) {
                String track = playlist.get(currentTrack-1);
                // Maps the current song back to its first position in the original order. A song
                // not found there gives indexOf -1, which sets currentTrack to 0.
                currentTrack = originalPlaylist.indexOf(track)+1;
            }
            playlist = (LinkedList) originalPlaylist.clone();

        }
    }
}
