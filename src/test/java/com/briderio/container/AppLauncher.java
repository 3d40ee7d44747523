/*
 * Runs the whole app once under Robolectric against the stub update server and prints what each
 * screen shows. For five seconds it keeps running the main looper, fires onPageFinished once for
 * each new page a recorded WebView loaded, and builds each activity that an open screen started
 * with an explicit intent. Afterwards it prints the server's request count, each screen's last
 * loaded URL and the scripts run in it.
 */
package com.briderio.container;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.briderio.container.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Android's part done by Robolectric. Serves the packaged content with the stub update
 * server, starts MainActivity against it, finishes every page a WebView loads, follows the screens
 * the app opens and prints what they show. Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(new File("target/assets"));
        // start(0) returns the port the stub listens on; the three Config URLs are pointed at it
        // so no real server is contacted.
        String base = "http://127.0.0.1:" + server.start(0);
        Config.updateURL = base + "/projects/briderio-1-2-3-4-5/live/";
        Config.APK_URL = base + "/apk/app.apk";
        Config.pushServerURL = base + "/subscribe";

        List<Activity> screens = new LinkedList<>();
        screens.add(Robolectric.buildActivity(MainActivity.class).setup().get());
        Set<String> finished = new HashSet<>();
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (WebView webView : RecordingWebView.loaded) {
                String url = shadowOf(webView).getLastLoadedUrl();
                // The key joins the view's hash code and the URL, so each load is finished once;
                // loading the same URL again in the same view does not fire it again.
                if (finished.add(webView.hashCode() + url)) {
                    shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                }
            }
            // A copy is iterated because new screens are appended to the list inside the loop.
            for (Activity screen : new LinkedList<>(screens)) {
                ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
                // Only explicit intents name a component; camera, chooser and other implicit
                // intents are taken from the queue and skipped.
                if (started != null && started.intent.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.add(Robolectric.buildActivity(type, started.intent).setup().get());
                }
            }
        }

        System.out.println("Update server: " + base + " (requests: " + server.requests + ")");
        for (Activity screen : screens) {
            WebView webView = ((com.briderio.container.general.WebViewActivity) screen).webView;
            System.out.println("\n== " + screen.getClass().getSimpleName() + ": " + shadowOf(webView).getLastLoadedUrl());
            for (String script : RecordingWebView.scripts(webView)) {
                // Scripts longer than 120 characters are cut to their first 120 plus three dots.
                System.out.println("  js: " + (script.length() > 120 ? script.substring(0, 120) + "..." : script));
            }
        }
        server.stop();
    }
}
