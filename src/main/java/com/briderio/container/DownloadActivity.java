package com.briderio.container;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briderio.container.encryption.BrideRioCryptServerAndroid;
import com.briderio.container.general.Flags;
import com.briderio.container.general.L;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.network.Downloader;
import com.briderio.container.storage.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Shows the updater page and, once it has loaded, tells it which state to display from the
 * "requestCode" intent extra.
 */
public class DownloadActivity extends WebViewActivity {
    private Intent intent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set this new activity as context for the downloader
        downloader.setDownloaderContext(this);

        intent = getIntent();

        // The client re-injects the native functions on every finished page and serves decrypted
        // index files.
        webView.setWebViewClient(new BrideRioWebViewClient(webView));

        // Load the installed updater if present
        if(Settings.getBool("UpdaterPresent")) {
            // An updater installed under the content root takes precedence over the one bundled in
            // the assets.
            String updaterPath = Settings.getContentRoot() + "/updaterContent/index.html";

            webView.loadUrl("file://" + updaterPath);
        }else{ // Load the bundled updater
            webView.loadUrl("file:///android_asset/updaterContent/index.html");
        }
    }

    /**
     * Update activity can't be pressed back to exit the screen.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Sub-Class of WebViewClient containing the logic and using the NativeInterface.js file to provide additional functions in the
     * JS-Context.
     */
    @SuppressWarnings({"WeakerAccess", "unchecked"})
    final class BrideRioWebViewClient extends WebViewClient {

        public BrideRioWebViewClient(WebView webView) {
        }

        /**
         * Loads the NativeInterface.js interface into the webview
         */
        private void loadJSInterface(WebView webView) {
            StringBuilder sb = new StringBuilder();
            try {
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(context.getAssets().open("NativeInterface.js"), "UTF-8"));

                String str;
                while ((str = in.readLine()) != null) {
                    // readLine() drops line terminators, so the script is joined into one line and
                    // must stay valid that way.
                    sb.append(str);
                }
                in.close();
                L.d(this, "Native functions loaded");
                webView.evaluateJavascript(sb.toString(), null);
            } catch (IOException e) {
                // On failure nothing is injected and the page runs without the native functions.
                L.d(this, "Native function loading failed");
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page load, so the interface and error handler are injected
            // again each time.
            super.onPageFinished(view, url);

            // Load and inject js functions such as the jsNativeInterface for the NativeCalls
            loadJSInterface(view);

            // Get the device language
            String lang = Locale.getDefault().getLanguage().toLowerCase();

            // If an error occurs, start the included updater
            view.evaluateJavascript("window.onerror = function() {briderioContainer.nativeCall({method: 'startIncludedUpdater'})};", null);

            // Try to localize the updater based on the user language
            executeJS("updaterLocalization.localize('" + lang + "');");

            // getExtras() must be non-null. Codes are compared with Flags ordinals, so sender and
            // receiver must use the same Flags order. An unmatched code calls nothing.
            if(intent.getExtras().getInt("requestCode") == Flags.TRY_AGAIN.ordinal()) {
                // Both flags are set before checkForUpdatesAgain() so the retry runs with the
                // updater marked as loaded.
                Downloader.getInstance().updaterLoaded = true;
                Downloader.getInstance().updaterLoading = false;
                Downloader.getInstance().checkForUpdatesAgain();
            }
            else if(intent.getExtras().getInt("requestCode") == Flags.UPDATE_AVAILABLE_YESNO.ordinal()){
                // Show the logout option if a login is needed
                if(Downloader.getInstance().loginNeeded)
                    executeJS("briderioUpdater.showLogout();");
                executeJS("briderioUpdater.updateAvailable(true);");
            }
            else if(intent.getExtras().getInt("requestCode") == Flags.UPDATE_AVAILABLE_NO.ordinal()) {
                // Show the logout option if a login is needed
                if(Downloader.getInstance().loginNeeded)
                    executeJS("briderioUpdater.showLogout();");
                executeJS("briderioUpdater.updateAvailable(false);");
            }
            else if(intent.getExtras().getInt("requestCode") == Flags.UPDATE_NEEDED.ordinal()){
                executeJS("briderioUpdater.updateNeeded();");
            }
            else if(intent.getExtras().getInt("requestCode") == Flags.LOGIN_NEEDED.ordinal()) {
                // Show the login; the flag depends on whether a remote timestamp is known
                if(downloader.remoteTimestamp == -1) {
                    executeJS("briderioUpdater.showLogin(true);");
                }
                else{
                    executeJS("briderioUpdater.showLogin(false);");
                }
            }
        }


        // Serve the decrypted index file
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            // Only local files ending in "2vizcon.html" are intercepted, and only with
            // decrypt_index_file set. Returning null leaves loading to the WebView.
            if(Config.decrypt_index_file && url.startsWith("file://") && url.endsWith("2vizcon.html")){
                // Only the scheme prefix is stripped, giving decryptFile() a plain file path.
                url = url.replaceFirst("file://","");
                try {
                    // Created on the first intercepted request and reused for later ones.
                    if(crypt == null) {
                        crypt = new BrideRioCryptServerAndroid(context);
                        crypt.setpass(Config.decrypt_key);
                    }
                    String html = crypt.decryptFile(url);
                    // The text is encoded as UTF-8 to match the encoding declared in the response.
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes("UTF8")));
                } catch (Exception e) {
                    // If decryption fails, the WebView loads the file itself.
                    return null;
                }
            }else{
                return null;
            }
        }
    }
}
