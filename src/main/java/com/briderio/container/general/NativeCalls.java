/*
 * Exposes native features to the page through one JavaScript interface method, nativeCall. It
 * parses the JSON argument, finds a public method marked YuVizzFunction whose name matches the
 * "method" field, and runs it reflectively with the whole parsed object. The handlers cover the
 * updater (through the activity's downloader), music and sound players created on first use,
 * external web views kept by uid, camera and file picking, and keyboard values held in static
 * fields. A non-null return value is serialized with Gson and dispatched to the page as the event
 * its YuVizzCallback names, through the activity's executeJS. Handlers that start activities leave
 * paths and limits on the activity for when the result comes back.
 */
package com.briderio.container.general;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.briderio.container.ExternalWebView;
import com.briderio.container.APKExtensions.APKExtensionDownloadActivity;
import com.briderio.container.audio.Music;
import com.briderio.container.audio.SoundBoard;
import com.briderio.container.storage.Settings;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The page's bridge: briderioContainer.nativeCall({method: 'name', ...}) hands the object to
 * {@link #nativeCall(String)}, which runs the method of that name marked
 * {@link Annotators.YuVizzFunction} with the whole object. A value that a method returns goes back
 * to the page as the event named by its {@link Annotators.YuVizzCallback}.
 */
public class NativeCalls {
    /** Name of the JavaScript interface, as NativeInterface.js uses it. */
    public static final String INTERFACE_NAME = "briderioNative";

    // Keyboard panning (KeyboardHeightHelper)
    public static int lastHeight = ViewGroup.LayoutParams.MATCH_PARENT;
    /**
     * Set by setKeyboardValues from the page's measurements and shared by every instance because
     * they are static; lastHeight starts as MATCH_PARENT, which is -1.
     */
    public static int viewPortHeight;
    public static int focusElementTop;
    public static int focusElementBottom;

    /**
     * Read by getLastStart and sent back to the page; nothing in this class assigns them.
     */
    public long lastStart;
    public long lastClose;

    /**
     * The activity whose WebView, downloader and result handling the handlers drive; music and
     * soundBoard are created on first use, and externalBrowsers maps each page-given uid to its
     * view.
     */
    private WebViewActivity context;
    private Music music;
    private SoundBoard soundBoard;
    private HashMap<String, ExternalWebView> externalBrowsers = new HashMap<>();

    public NativeCalls(WebViewActivity c) {
        context = c;
    }

    @JavascriptInterface
    public void nativeCall(String json) {
        // Parsing and the name lookup sit outside the try block below, so an exception from them
        // is not caught by it.
        JSON call = new JSON(json);
        String name = call.get("method").stringValue();
        // getMethods lists only public methods, inherited ones included, so handlers must stay
        // public; the first annotated method with a matching name is run and the loop ends there,
        // whether it succeeded or not.
        for (Method method : getClass().getMethods()) {
            if (method.getAnnotation(Annotators.YuVizzFunction.class) != null && method.getName().equals(name)) {
                try {
                    // Each handler takes the parsed call as its only argument; a void handler
                    // yields null, so it never sends a callback, and an exception it throws
                    // arrives wrapped in InvocationTargetException and is only logged.
                    Object value = method.invoke(this, call);
                    Annotators.YuVizzCallback callback = method.getAnnotation(Annotators.YuVizzCallback.class);
                    if (callback != null && value != null) {
                        // getLastStart, for example, carries the callback "lastStart", so its map
                        // reaches the page as dispatchEvent('lastStart', {...}).
                        callback(callback.value(), value);
                    }
                } catch (Exception e) {
                    L.d(this, "Native call " + name + " failed: " + e);
                }
                return;
            }
        }
        L.d(this, "Unknown native call: " + name);
    }

    private void callback(String event, Object value) {
        // Gson turns the value into a JavaScript literal, so a map with uid "shop" and result "Hi"
        // becomes {"uid":"shop","result":"Hi"}, with key order not fixed for a HashMap; executeJS
        // posts to the UI thread, so this may run on any thread.
        context.executeJS("briderioContainer.dispatchEvent('" + event + "', " + new Gson().toJson(value) + ");");
    }

    private static int number(JSON value) {
        // A null double gives 0, and other values are truncated toward zero, so 2.9 becomes 2 and
        // -1.5 becomes -1.
        Double d = value.doubleValue();
        return d == null ? 0 : d.intValue();
    }

    private static boolean bool(JSON value) {
        // Null counts as false, so a missing loop or background flag means off.
        Boolean b = value.boolValue();
        return b != null && b;
    }

    // ---------------------
    // Updater page
    // ---------------------
    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Starts the content update.")
    public void startUpdate(JSON call) {
        context.downloader.startUpdate();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Closes the updater and keeps the current content.")
    public void closeUpdater(JSON call) {
        context.downloader.stop();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Tries the download again after a problem.")
    public void retryDownload(JSON call) {
        // The expansion download screen resumes its own download; on any other screen only the
        // downloader's paused flag is cleared.
        if (context instanceof APKExtensionDownloadActivity) {
            ((APKExtensionDownloadActivity) context).continueDownload();
        } else {
            context.downloader.paused = false;
        }
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'login', username: 'name', password: 'secret'})")
    public void login(JSON call) {
        // ContentDownloader posts these same keys as form fields, so the check that follows uses
        // the new login.
        Settings.setString("login_username", call.get("username").stringValue());
        Settings.setString("login_password", call.get("password").stringValue());
        context.downloader.checkForUpdatesAgain();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Forgets the stored login and checks again.")
    public void logout(JSON call) {
        Settings.setString("login_username", "");
        Settings.setString("login_password", "");
        // Setting authToken to empty also drops the Bearer header, because DownloadClient adds
        // that header only for a non-empty token.
        Settings.setString("authToken", "");
        context.downloader.checkForUpdatesAgain();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Loads the updater bundled in the app, e.g. after an error in an updated one.")
    public void startIncludedUpdater(JSON call) {
        // JavaScript interface methods run on a background thread, but the WebView must be used on
        // the UI thread, so the load is posted there.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                context.webView.loadUrl("file:///android_asset/updaterContent/index.html");
            }
        });
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzDescription("Closes the updater and reloads the index page.")
    public void loadpage(JSON call) {
        // The result code is the ordinal of Flags.RELOAD_PAGE, so reordering that enum changes the
        // code the caller receives.
        context.setResult(Flags.RELOAD_PAGE.ordinal(), null);
        context.downloader.stop();
    }

    // ---------------------
    // Music player
    // ---------------------
    private Music music() {
        // Built on the first music call, and the same instance then serves every later one.
        if (music == null) {
            music = new Music(context);
        }
        return music;
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'setPlaylist', files: ['/path/a.mp3', '/path/b.mp3']})")
    public void setPlaylist(JSON call) {
        LinkedList<String> list = new LinkedList<>();
        // Each element of the "files" array becomes one playlist entry, in order.
        for (JSON file : call.get("files")) {
            list.add(file.stringValue());
        }
        music().setPlaylist(list);
    }

    @Annotators.YuVizzFunction
    public void playMusic(JSON call) {
        music().play();
    }

    @Annotators.YuVizzFunction
    public void stopMusic(JSON call) {
        music().stop();
    }

    @Annotators.YuVizzFunction
    public void nextSong(JSON call) {
        music().next();
    }

    @Annotators.YuVizzFunction
    public void prevSong(JSON call) {
        music().prev();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'setShuffle', shuffle: 1})")
    public void setShuffle(JSON call) {
        // updateShuffle follows the assignment so the player applies the new value; a missing
        // shuffle field gives 0.
        music().shuffle = number(call.get("shuffle"));
        music().updateShuffle();
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'setRepeatMode', mode: 0|1|2}) (none, playlist, song)")
    public void setRepeatMode(JSON call) {
        // Per the usage text, 0, 1 and 2 mean none, playlist and song; a missing mode gives 0.
        music().repeatMode = number(call.get("mode"));
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'setContinuousPlaying', value: 1})")
    public void setContinuousPlaying(JSON call) {
        music().continiousPlaying = number(call.get("value"));
    }

    // ---------------------
    // Sound board
    // ---------------------
    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'playSound', file: '/path/a.mp3', index: 1, loop: false, background: false})")
    public void playSound(JSON call) {
        if (soundBoard == null) {
            soundBoard = new SoundBoard(context);
        }
        // The index given here is what stopSound later passes to stopFile.
        soundBoard.playFile(call.get("file").stringValue(), number(call.get("index")),
                bool(call.get("loop")), bool(call.get("background")));
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'stopSound', index: 1})")
    public void stopSound(JSON call) {
        // The sound board is created only by playSound, so calling stopSound before any playSound
        // does nothing.
        if (soundBoard != null) {
            soundBoard.stopFile(number(call.get("index")));
        }
    }

    // ---------------------
    // External web view
    // ---------------------
    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'openExternalBrowser', uid: 'shop', url: 'https://...'}), then the event 'externalBrowserReady'")
    public void openExternalBrowser(JSON call) {
        ExternalWebView browser = new ExternalWebView();
        // Opening again with the same uid replaces the map entry, so later evaluations reach the
        // newest view.
        externalBrowsers.put(call.get("uid").stringValue(), browser);
        browser.loadURL(context, call.get("uid").stringValue(), call.get("url").stringValue(), new LinkedList<String>());
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'evaluateExternalBrowser', uid: 'shop', js: 'document.title'}), then the event 'externalBrowserResult' with {uid, result}")
    public void evaluateExternalBrowser(JSON call) {
        final ExternalWebView browser = externalBrowsers.get(call.get("uid").stringValue());
        final String uid = call.get("uid").stringValue();
        final String js = call.get("js").stringValue();
        // The evaluation waits for the UI thread, so it must not block the caller
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread blocks on the evaluation, then sends uid and result together
                // as the externalBrowserResult event.
                HashMap<String, String> value = new HashMap<>();
                value.put("uid", uid);
                value.put("result", browser.stringByEvaluatingJavaScriptFromString(js));
                callback("externalBrowserResult", value);
            }
        }).start();
    }

    // ---------------------
    // Media
    // ---------------------
    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'takePhoto', maxWidth: 800, maxHeight: 600}), then briderioContainer.mediaFileUploaded(path)")
    public void takePhoto(JSON call) throws Exception {
        // The photo goes to the app's external pictures folder; an IOException here reaches
        // nativeCall's catch and is only logged, so no camera opens.
        File photo = context.createMediaFile("_original.jpg", Environment.DIRECTORY_PICTURES);
        context.mCurrentPhotoPath = photo.getAbsolutePath();
        // The path and size limits are left on the activity for when the capture result returns; a
        // missing limit gives 0.
        context.mCurrentPhotoMaxWidth = number(call.get("maxWidth"));
        context.mCurrentPhotoMaxHeight = number(call.get("maxHeight"));
        // The request code identifies this capture when its result reaches the activity.
        context.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)), 4228);
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'takeVideo'}), then briderioContainer.mediaFileUploaded(path)")
    public void takeVideo(JSON call) throws Exception {
        // Same flow as takePhoto, but in the movies folder with no size limits.
        File video = context.createMediaFile(".mp4", Environment.DIRECTORY_MOVIES);
        context.mCurrentVideoPath = video.getAbsolutePath();
        context.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(video)), 4229);
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'pickFile'}), then briderioContainer.mediaFileUploaded(path)")
    public void pickFile(JSON call) {
        // Any openable file type may be picked; the choice comes back under request code 4230.
        context.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 4230);
    }

    // ---------------------
    // Keyboard and app state
    // ---------------------
    @Annotators.YuVizzFunction
    @Annotators.YuVizzUsage("briderioContainer.nativeCall({method: 'setKeyboardValues', viewPortHeight: 640, focusElementTop: 400, focusElementBottom: 430})")
    public void setKeyboardValues(JSON call) {
        // These values land in the static fields used for keyboard panning; missing values become
        // 0.
        viewPortHeight = number(call.get("viewPortHeight"));
        focusElementTop = number(call.get("focusElementTop"));
        focusElementBottom = number(call.get("focusElementBottom"));
    }

    @Annotators.YuVizzFunction
    @Annotators.YuVizzCallback("lastStart")
    @Annotators.YuVizzDescription("Time of this start and of the last close, in ms.")
    public HashMap<String, Long> getLastStart(JSON call) {
        // Both times go back together in one map as the lastStart event.
        HashMap<String, Long> value = new HashMap<>();
        value.put("lastStart", lastStart);
        value.put("lastClose", lastClose);
        return value;
    }
}
