/*
 * Base for app tests. Before each test it copies the packaged content into a temporary folder
 * served by a fresh stub update server and resets the static configuration and recorders; after
 * each test it stops the server. The helpers play the host's part: waitFor runs the main looper
 * until a condition holds, pageFinished and served drive the WebView client directly, and call
 * enters the bridge as a page would. openUpdater and closeUpdater start the updater screen and
 * return its result to the launching activity, while installContent and audioFile prepare content
 * as if an update had already run.
 */
package com.briderio.container;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.briderio.container.general.NativeCalls;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.network.Downloader;
import com.briderio.container.stubs.UpdateServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the stub update server, doing the host's part: it fires
 * the WebView's onPageFinished, calls the bridge as a page would and hands results between
 * activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected File content;
    protected UpdateServer server;
    protected String base;
    protected ShadowActivity.IntentForResult updaterRequest;

    @Before
    public void setUpApp() throws Exception {
        // A private copy lets a test change what the server offers without touching target/assets.
        content = temp.newFolder("content");
        FileUtils.copyDirectory(new File("target/assets/initContent"), new File(content, "initContent"));
        FileUtils.copyDirectory(new File("target/assets/updaterContent"), new File(content, "updaterContent"));
        startServer(new UpdateServer(content));

        // Config and the other statics outlive a test, so each is set again here; the downloader
        // singleton is cleared, and lastHeight goes back to -1, the value of MATCH_PARENT.
        Config.enableContentUpdates = true;
        Config.legacyDownloadProtocol = true;
        Config.apkxDownloader = false;
        Config.enableContainerUpdates = false;
        Config.enablePushMsgs = false;
        Config.decrypt_index_file = true;
        Downloader.downloader = null;
        NativeCalls.lastHeight = -1;
        RecordingWebView.loaded.clear();
        RecordingWebView.keyboardHeight = 0;
    }

    protected void startServer(UpdateServer stub) throws Exception {
        // Swapping stubs mid-test stops the old one and points the Config URLs at the new port.
        if (server != null) {
            server.stop();
        }
        server = stub;
        base = "http://127.0.0.1:" + server.start(0);
        Config.updateURL = base + "/projects/briderio-1-2-3-4-5/live/";
        Config.APK_URL = base + "/apk/app.apk";
        Config.pushServerURL = base + "/subscribe";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds, running pending main-looper work between checks
        // so that posted tasks can make the condition true; fail throws and ends the wait.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs whatever the last step posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static File contentRoot() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    /** MainActivity's preferences, which Settings uses. */
    protected static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** The server's content as if a legacy update had already brought it. */
    protected void installContent() throws Exception {
        FileUtils.copyDirectory(new File(content, "initContent"), new File(contentRoot(), "initContent"));
        // Marks the content as downloaded once, with the server's current timestamp.
        SharedPreferences.Editor editor = settings().edit()
                .putBoolean("DirectValuecontentDownloadedOnce", true)
                .putLong("DirectValuetimestamp", server.timestamp());
        for (File file : FileUtils.listFiles(new File(content, "initContent"), null, true)) {
            // Keys hold the path relative to initContent, so
            // initContent/client/htdocs/2vizcon.html is stored with its MD5 under
            // FileListinitContentclient/htdocs/2vizcon.html.
            String name = new File(content, "initContent").toURI().relativize(file.toURI()).getPath();
            editor.putString("FileListinitContent" + name, com.briderio.container.encryption.MD5.getChecksum(file));
        }
        // commit writes synchronously, so the values are in place before the app launches.
        editor.commit();
    }

    /** A real audio file under the content root: a tenth of a second of silence as WAV. */
    protected static String audioFile(String name) throws Exception {
        // 800 unsigned 8-bit samples at 8000 Hz last 0.1 s, and 128 is the midpoint, which is
        // silence.
        byte[] samples = new byte[800];
        Arrays.fill(samples, (byte) 128);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte WAV header: RIFF size 36 + 800 = 836, a 16-byte fmt chunk for PCM mono at 8000
        // Hz, 8000 bytes a second, 1-byte blocks of 8 bits, then the data chunk length.
        wav.put("RIFF".getBytes()).putInt(36 + samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples.length).put(samples);
        File file = new File(contentRoot(), "initContent/client/htdocs/" + name);
        FileUtils.writeByteArrayToFile(file, wav.array());
        // Robolectric's media player plays nothing real, so every source is reported as 100 ms
        // long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        return file.getAbsolutePath();
    }

    protected static ActivityController<MainActivity> launch() {
        // setup moves the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    protected static String indexURL() {
        return "file://" + contentRoot().getAbsolutePath() + "/initContent/client/htdocs/2vizcon.html";
    }

    protected static void pageFinished(WebViewActivity activity) {
        // Fires the client's callback for the URL the view last loaded, as a real WebView does
        // when loading ends.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, shadowOf(activity.webView).getLastLoadedUrl());
    }

    protected static List<String> scripts(WebViewActivity activity) {
        return RecordingWebView.scripts(activity.webView);
    }

    protected static void waitForScript(WebViewActivity activity, String script) throws InterruptedException {
        waitFor(script, () -> scripts(activity).contains(script));
    }

    /** What the activity's WebView client serves for url, as a page's request for it. */
    protected static String served(WebViewActivity activity, String url, String mimeType) throws Exception {
        // Only the URL and method matter for a plain GET; the other fields are fixed.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebResourceResponse response = shadowOf(activity.webView).getWebViewClient().shouldInterceptRequest(activity.webView, request);
        // Asserts the MIME type before reading the body as UTF-8.
        assertEquals(mimeType, response.getMimeType());
        return IOUtils.toString(response.getData(), "UTF-8");
    }

    /** Calls the bridge as the page's briderioContainer.nativeCall(call) does. */
    protected static void call(WebViewActivity activity, String call) {
        ((NativeCalls) shadowOf(activity.webView).getJavascriptInterface(NativeCalls.INTERFACE_NAME)).nativeCall(call);
    }

    /** Waits for the updater screen that main starts and shows it as Android would. */
    protected DownloadActivity openUpdater(WebViewActivity main) throws InterruptedException {
        // peek leaves the request in the queue; the get that follows consumes it and keeps its
        // request code for closeUpdater.
        waitFor("the updater screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        updaterRequest = shadowOf(main).getNextStartedActivityForResult();
        DownloadActivity updater = Robolectric.buildActivity(DownloadActivity.class, updaterRequest.intent).setup().get();
        // The updater's page is marked finished at once so its load logic runs.
        pageFinished(updater);
        return updater;
    }

    /** Waits for the updater to close and hands its result to main. */
    protected void closeUpdater(WebViewActivity main, DownloadActivity updater) throws InterruptedException {
        waitFor("the updater to close", updater::isFinishing);
        // The updater's result code is delivered with no data under the request code main used, as
        // Android does after the screen closes.
        shadowOf(main).callOnActivityResult(updaterRequest.requestCode, shadowOf(updater).getResultCode(), null);
    }
}
