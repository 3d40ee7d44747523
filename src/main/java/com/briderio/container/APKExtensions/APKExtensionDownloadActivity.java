/*
 * Hosts the updater web page that shows expansion-file download progress, and finishes once the
 * download completes. onCreate creates the downloader client stub and loads the updater page.
 * onResume and onStop connect and disconnect that stub. When the service connects,
 * onServiceConnected builds a proxy and registers the stub's messenger, after which state changes
 * and progress reach this activity as briderioUpdater calls. The inner web view client injects
 * NativeInterface.js after each page load. When Config.decrypt_index_file is set, it also serves
 * decrypted HTML for file URLs ending in 2vizcon.html.
 */
package com.briderio.container.APKExtensions;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.briderio.container.Config;
import com.briderio.container.encryption.BrideRioCryptServerAndroid;
import com.briderio.container.general.Flags;
import com.briderio.container.general.L;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.storage.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Web page that shows expansion-file download state. It receives state and progress from the
 * downloader service through IDownloaderClient and forwards them to the page's briderioUpdater
 * functions.
 */
public class APKExtensionDownloadActivity extends WebViewActivity implements IDownloaderClient {

    /**
     * Created once in onCreate, connected in onResume and disconnected in onStop, so the service
     * only reaches this activity while it is in the foreground.
     */
    private IStub mDownloaderClientStub;
    /**
     * Stays null until onServiceConnected runs, so continueDownload must not be called before the
     * service has connected.
     */
    private IDownloaderService mRemoteService;
    private Intent intent;


    /**
     * Runs a background task that reports the expansion files as valid;
     * progress updates are forwarded to {@link #onDownloadProgress}.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {

                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {

                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        };

        // The argument only satisfies execute's varargs; doInBackground ignores it and returns
        // true on a background thread.
        validationTask.execute(new Object());
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            // Create a Stub for our downloader service.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                    BrideRioDownloaderService.class);

        // Gives the inherited downloader object this activity as its context before any page is
        // loaded.
        downloader.setDownloaderContext(this);

        // Keep the launching intent
        intent = this.getIntent();

        // Add Web interface functions
        webView.setWebViewClient(new BrideRioWebViewClient(webView));

        // Load the updater page from the content root or from the assets
        if (Settings.getBool("UpdaterPresent"))
        {
            String page = Settings.getContentRoot();
            page += "/updaterContent/index.html";
            webView.loadUrl("file://"+ page);
        }
        else
            webView.loadUrl("file:///android_asset/updaterContent/index.html");
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy, then sends it the stub's messenger so the
        // service knows where to send state and progress back.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Holds the last state passed to onDownloadStateChanged; it is 0 until the first change
     * arrives.
     */
    private int currentState = 0;

    @Override
    public void onDownloadStateChanged(int newState) {
        currentState = newState;
        switch (newState) {
            case IDownloaderClient.STATE_COMPLETED:
                // The validation task runs asynchronously and is not awaited before the page is
                // told the update completed.
                validateXAPKZipFiles();

                executeJS("briderioUpdater.updateComplete();");
                // The page shows the completion for two seconds without blocking the UI thread.
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reload page, don't redirect
                        setResult(Flags.RELOAD_PAGE.ordinal(), null);
                        finish();
                    }
                }, 2000);
                break;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                // Both cellular-permission pauses use the same 'locationError' code as the failure
                // states below. States not listed, such as active downloading, make no page call;
                // progress arrives through onDownloadProgress instead.
                executeJS("briderioUpdater.downloadProblem('locationError')");
                break;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                // Roaming and missing SD card both map to 'mobileNetworkOnBackgroundError'.
                executeJS("briderioUpdater.downloadProblem('mobileNetworkOnBackgroundError')");
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                executeJS("briderioUpdater.downloadProblem('locationError')");
                break;
        }
    }

    public void continueDownload() {
        // The cellular flag is set before the resume request, so the service may continue over
        // mobile data.
        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
        mRemoteService.requestContinueDownload();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Overall progress is reported as a single file
        String progressJson = "{\"totalSize\":"+progress.mOverallTotal+",\"currentSize\":"+progress.mOverallProgress+
                ",\"file\":\"APKExtension\",\"md5\":\"Downloading APK extension file\"}";
        // The JSON is passed as a single-quoted string argument. For example, a total of 1000 and
        // progress of 250 gives
        // briderioUpdater.progress('{"totalSize":1000,"currentSize":250,...}').
        executeJS("briderioUpdater.progress('"+progressJson+"')");
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Disable backbutton when in updater activity
    }

    /**
     * Non-static so it can use the activity's context and crypt fields; crypt is shared with the
     * activity.
     */
    final class BrideRioWebViewClient extends  WebViewClient {

        private void loadJSInterface(WebView view)
        {
            //Load interface functions from asset source
            StringBuilder buf=new StringBuilder();

            try {

                // readLine drops line terminators and the lines are appended without them, so the
                // evaluated script is a single line.
                BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("NativeInterface.js"),"UTF-8"));

                String str;
                while ((str=in.readLine()) != null) {
                    buf.append(str);
                }

                in.close();

                L.d(this,"Native functions loaded");

                // Runs after every finished page load, so reloads and navigations get the native
                // functions injected again.
                view.evaluateJavascript(buf.toString(),null);

            } catch (IOException e) {
                // On failure the page runs without native functions; only a debug line records it.
                L.d(this,"Native function loading failed");
            }
        }

        /**
         * The view argument is not kept; each callback receives its own view.
         */
        public BrideRioWebViewClient(WebView view)
        {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            loadJSInterface(view);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (Config.decrypt_index_file && url.startsWith("file://") && url.endsWith("2vizcon.html")) {
                url = url.replaceFirst("file://", "");
                try {
                    // Created lazily on the first matching request and reused afterwards, so the
                    // key is set once.
                    if (crypt == null) {
                        crypt = new BrideRioCryptServerAndroid(context);
                        crypt.setpass(Config.decrypt_key);
                    }
                    String raw_html = crypt.decryptFile(url);
                    // The decrypted text is re-encoded as UTF-8 bytes and served as an in-memory
                    // text/html response.
                    return new WebResourceResponse("text/html", "UTF-8",
                            new ByteArrayInputStream(raw_html.getBytes("UTF8")));
                } catch (Exception e) {
                    // Returning null lets the WebView load the request itself, so a decryption
                    // error falls back to the file as stored.
                    return null;
                }
            } else {
                return null;
            }
        }
    }

}
