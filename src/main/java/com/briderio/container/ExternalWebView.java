package com.briderio.container;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briderio.container.general.WebViewActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

/**
 * A seperate webview for more flexibility and allows the visual change in other facillities
 */
@SuppressWarnings("WeakerAccess")
public class ExternalWebView {
    /**
     * Activity whose page receives the externalBrowserReady event.
     */
    private WebViewActivity main;
    /**
     * Kept so the UI-thread runnable can hand this instance to JS_Bind.
     */
    private ExternalWebView self;

    private BrideRioWebViewClient webViewClient;
    public WebView webView;
    /**
     * Maps a call id to its result. PENDING means no answer yet; null and empty results are
     * answers too.
     */
    private static final String PENDING = new String();
    private Map<String, String> jsReturns = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Method opens the requested URL using webview
     *
     * @param context Context where the browser will be opened
     * @param uid Unique identifier of the opened browser for revealing it later again
     * @param url Url which has to be requested
     * @param requestHeaders Request headers (unused)
     */
    public void loadURL(WebViewActivity context, final String uid, final String url, LinkedList<String> requestHeaders){

        // Returns before the WebView exists. webView stays null until the posted runnable
        // has run.
        main = context;
        self = this;

        try {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView = new WebView(main);
                    webViewClient = new BrideRioWebViewClient(webView);

                    // Enable debugging if the build has is_debug_app flag set to true to be able to inspect the container with devtools
                    if(Config.is_debug_app){
                        // This switch is process-wide and affects every WebView in the app.
                        WebView.setWebContentsDebuggingEnabled(true);
                    }

                    // Add the webview client to the webview
                    webView.setWebViewClient(webViewClient);

                    // Add the js interface to get callbacks
                    webView.addJavascriptInterface(new JS_Bind(self), "jsCallbacks");

                    // Set the activity and uid used when the page is ready
                    webViewClient.setMain(main);
                    // The uid is sent back with externalBrowserReady so the page can tell which
                    // browser is ready.
                    webViewClient.setUid(uid);

                    // Clear cache and load url
                    webView.clearCache(true);
                    // Cache is cleared before every load, so the page is fetched fresh.
                    webView.loadUrl(url);
                }
            });
        }
        catch(Exception ignored){

        }
    }

    /**
     * Evaluates JS code and returns the result as String
     *
     * @param js Code which has to be executed
     *
     * @return The result of the javascript snippet as String
     */
    public String stringByEvaluatingJavaScriptFromString(final String js) {

        // Generate unique method ID and add it to the hashmap
        final String uid = UUID.randomUUID().toString();
        // The placeholder must exist before the script runs, because result() stores only ids
        // already in the map.
        jsReturns.put(uid, PENDING);

        // Execute the code on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Backslashes, single quotes and line breaks are escaped to fit inside
                            // the quoted eval argument, e.g. alert('x') becomes eval('alert(\'x\')').
                            webView.evaluateJavascript("jsCallbacks.result('" + uid + "', eval('" + js.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'));", null);
                        }
                    });
                }
                catch(Exception ignored){
                }
            }
        }).start();

        // Wait for the result in the hashmap
        while (jsReturns.get(uid) == PENDING)
        {
            // Sleep for 100ms
            try {
                // Polls every 100 ms. The evaluation is posted to the UI thread, so this method
                // must not be called from that thread.
                Thread.sleep(100, 0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        String result = jsReturns.get(uid);
        // Removed so the map does not grow with each call.
        jsReturns.remove(uid);

        return result;
    }

    /**
     * Javascript bind class for bridging the return values to the app thread
     */
    @SuppressWarnings("WeakerAccess")
    public class JS_Bind{
        private static final String TAG = "JS_Bind";
        private ExternalWebView context;

        public JS_Bind(ExternalWebView c) {
            context = c;
        }

        /**
         * Method adds the result of a javascript method to the map in the main class
         *
         * @param uid Unique identifier of the javascript method
         * @param result Result of the javascript method
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void result(String uid, String result) {
            // Results for unknown or already collected ids are dropped.
            if(context.jsReturns.containsKey(uid)) {
                context.jsReturns.put(uid, result);
            }
        }
    }

    /**
     * Sub-Class of WebViewClient containing the logic
     */
    @SuppressWarnings("WeakerAccess")
    final class BrideRioWebViewClient extends WebViewClient {
        private WebViewActivity main;
        private String uid;

        public BrideRioWebViewClient(WebView _webView) {
        }

        /**
         * Method sets the reference for interacting with the main activity
         *
         * @param main Main activity for executing javascript
         */
        public void setMain(WebViewActivity main){
            this.main = main;
        }

        /**
         * Sets the unique informaiton for this webview
         *
         * @param uid Unique information for the webview
         */
        public void setUid(String uid){
            this.uid = uid;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Fires on every finished page load, not only the first.
            main.executeJS("briderioContainer.dispatchEvent('externalBrowserReady', '" + uid + "');");
        }
    }
}
