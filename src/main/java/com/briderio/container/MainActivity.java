package com.briderio.container;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.briderio.container.APKExtensions.APKExtensionDownloadActivity;
import com.briderio.container.APKExtensions.ExtensionChecker;
import com.briderio.container.APKExtensions.BrideRioDownloaderService;
import com.briderio.container.Push.RegistrationIntentService;
import com.briderio.container.encryption.BrideRioCryptServerAndroid;
import com.briderio.container.general.Flags;
import com.briderio.container.general.L;
import com.briderio.container.general.WebViewActivity;
import com.briderio.container.storage.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;

/**
 * Fields such as webView, downloader, context, zipResourceFile, crypt, backgrounded and
 * mFilePathCallback are not declared here, so they come from WebViewActivity and are shared with
 * it.
 */
public class MainActivity extends WebViewActivity {

    /**
     * Request code handed to the Play Services error dialog; no branch in onActivityResult checks
     * for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set by startApp; onActivityResult reads it on a RELOAD_PAGE result to choose between
     * reloading the index and a first start.
     */
    private boolean appStarted = false;

    /**
     * Assigned in onCreate; onRequestPermissionsResult clears waitingForPermission through it.
     */
    public static MainActivity singleton;
    /**
     * Set once the content timestamp is positive after script injection; until then onStop does
     * not record lastClose.
     */
    private boolean appLoadedOnce = false;
    /**
     * The URL last given to the webView by loadIndex; onPageFinished injects scripts only for a
     * finished URL that equals this.
     */
    private String lastURL = "";

    /**
     * Order matters: the expansion zip is opened before the client is installed because the
     * request interceptor reads zipResourceFile, and the client is installed before loadIndex so
     * the first page load reaches onPageFinished.
     */
    public void startApp() {
        appStarted = true;
        Settings.setContext(this);
        downloader.setContext(this);
        // A failure here is only printed and startup continues with zipResourceFile possibly null;
        // the zip branches of the interceptor check for null.
        try {
            loadZipResourceFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        webView.setWebViewClient(new BrideRioWebViewClient(webView));

        if (Config.enableContentUpdates) {
            // The index is loaded at once only with the legacy protocol, when content was
            // downloaded before and no update is running; every other case goes through the
            // stricter check below.
            if (Settings.getBool("updateRunning") || !Settings.getBool("contentDownloadedOnce") || !Config.legacyDownloadProtocol) {
                // Example: with the non-legacy protocol, contentInUpdate false and timestamp 0,
                // nothing is loaded here, and checkForUpdates below still runs.
                if (!Settings.getBool("contentInUpdate") && Settings.getLong("timestamp") != 0) {
                    loadIndex();
                }
            } else {
                loadIndex();
            }
            downloader.checkForUpdates();
        } else {
            loadIndex();
        }

        // Container updates are checked independently of content updates.
        if (Config.enableContainerUpdates) {
            downloader.checkForContainerUpdate();
        }

        // Registration starts only when checkPlayServices returns true; otherwise it is skipped
        // for this start.
        if (Config.enablePushMsgs) {
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The script polls the body width every 100 ms and fires the page's resize event once the
        // width changes, or on the 11th attempt, which is about one second after the first
        // immediate call if the width never changes.
        webView.evaluateJavascript(
                "var w = document.body.clientWidth; " +
                        "var i = 0; " +
                        "var tryResize = function() { " +
                        "i++; " +
                        "if (i > 10 || w !== document.body.clientWidth) { " +
                        "briderioContainer.dispatchEvent('resize'); " +
                        "} else {" +
                        "window.setTimeout(tryResize, 100); " +
                        "} " +
                        "}; " +
                        "tryResize();", null);
    }

    /**
     * Returns true only on SUCCESS. A resolvable error shows the Play Services dialog, and any
     * other error finishes the activity; both return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                L.d(this, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Runtime requests apply only from API 23 up to API 28. When the permission is missing, the
     * request is started with request code 1 and false is returned, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { // no runtime request below sdk 23 or from sdk 29 on
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so later callbacks can reach this instance.
        singleton = this;

        // Remote WebView debugging is turned on only for debuggable builds on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Replaces the process VM policy with one built from an empty builder, so no VM checks are
        // enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // The expansion file list is computed once, before the download check reads it.
        ExtensionChecker.xAPKS = ExtensionChecker.getXAPKFiles();

        Settings.setContext(this);

        if (Config.apkxDownloader) {
            // When expansion files are missing, the PendingIntent lets the download service reopen
            // this activity. The start result defaults to NO_DOWNLOAD_REQUIRED, so a
            // NameNotFoundException leads to a normal start.
            if (!ExtensionChecker.expansionFilesDelivered(this)) {
                Intent launchIntent = new Intent(this, MainActivity.class);
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                int startResult = DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;

                try {
                    startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, BrideRioDownloaderService.class);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // If a download was started, the download activity is shown and onCreate returns
                // without starting the app; a later RELOAD_PAGE result calls startApp because
                // appStarted is still false.
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // show apk extension download activity
                    Intent intent = new Intent(context, APKExtensionDownloadActivity.class);
                    context.startActivityForResult(intent, Flags.UPDATE_AVAILABLE_NO.ordinal());
                    return;
                }
            }
        }
        /***
         * if Update is enabled, the app will only be started if we have the necessary permissions
         * if they are lacking, the permission request callback function will start the app automatically
         * let the App have its way if updates are not loaded in anyway
         */
        if (Config.enableContentUpdates && isStoragePermissionGranted()) {
            // With content updates enabled and the permission missing, neither branch runs, and
            // the permission callback starts the app instead.
            startApp();
        } else if(!Config.enableContentUpdates) {
            startApp();
        }
    }

    /**
     * Scales both axes with independent factors, so the aspect ratio is only kept if the caller
     * passes matching sizes; note that the height argument comes before the width. Example:
     * 4000x3000 resized to width 2000 and height 1500 uses a factor of 0.5 on each axis.
     */
    private Bitmap getResizedBitmap(Bitmap image, int targetHeight, int targetWidth) {
        int width = image.getWidth();
        int height = image.getHeight();

        float scaleWidth = ((float) targetWidth) / width;
        float scaleHeight = ((float) targetHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Cleared for every result, whatever the request code or outcome.
        singleton.waitingForPermission = false;

        // Only the first permission name is checked and the request code is ignored.
        if (permissions.length > 0
                && permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            /***
             * The App is started whether or not the permission was granted
             */
            startApp();
        }
    }

    /**
     * Handles each request code separately: the file chooser block runs first on its own, then one
     * else-if chain covers the media codes and finally the RELOAD_PAGE result code.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 5173: file chooser upload
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mFilePathCallback != null && requestCode == 5173) {

            // Stays null when the chooser is cancelled, which tells the WebView that no file was
            // chosen; camera captures return no data, so the stored mCameraPhotoUri is used
            // instead.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK
                    && requestCode == 5173) {
                if (null == mFilePathCallback) {
                    return;
                }

                if (intent == null || intent.getDataString() == null) {
                    if (mCameraPhotoUri != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoUri)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }

            }
            // The callback is answered once and then cleared, so a later chooser request starts
            // with a new callback.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;

        } else if (mFilePathCallback != null && requestCode == 5173) {
            if (null == mFilePathCallback) {
                return;
            }

            // Before Lollipop a one-element array is returned, and on cancel or missing data it
            // holds null.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();

            mFilePathCallback.onReceiveValue(new Uri[]{result});
            mFilePathCallback = null;
        }

        // 4228: picture capture, 4229: video capture, 4230: other file
        if (requestCode == 4228 && resultCode == Activity.RESULT_OK) {
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // mCurrentPhotoPath is the file the camera wrote into.
            Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // A limit of 0 means no limit. Example: 4000x3000 with a maximum height of 1000
            // becomes 1333x1000; a maximum width of 800 then gives a height of
            // (int)(800/1333*1000) = 600, so the result is 800x600.
            if (mCurrentPhotoMaxHeight != 0 && mCurrentPhotoMaxHeight < bitmap.getHeight()) {
                width = (int) ((float) mCurrentPhotoMaxHeight / height * width);
                height = mCurrentPhotoMaxHeight;
            }
            // This check compares the limit with the original bitmap width, not with the width
            // already reduced above.
            if (mCurrentPhotoMaxWidth != 0 && mCurrentPhotoMaxWidth < bitmap.getWidth()) {
                height = (int) ((float) mCurrentPhotoMaxWidth / width * height);
                width = mCurrentPhotoMaxWidth;
            }

            FileOutputStream fos = null;
            // The resized copy is written next to the original after dropping the _original
            // suffix; if the path lacks that suffix, replace changes nothing and the original file
            // is overwritten.
            String resizedPath = mCurrentPhotoPath.replace("_original.jpg", ".jpg");
            Bitmap resizedBitmap = getResizedBitmap(bitmap, height, width);
            try {
                fos = new FileOutputStream(resizedPath);
                // JPEG at quality 100, so only the dimensions shrink.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } catch (Exception e) {
                webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
                // Nulling the path keeps the finally block from also reporting a success.
                resizedPath = null;
            } finally {
                // The path is reported only after the stream has closed, so the page never gets a
                // partly written file.
                try {
                    if (fos != null) {
                        fos.close();
                        if (resizedPath != null) {
                            webView.evaluateJavascript("briderioContainer.mediaFileUploaded('file://" + resizedPath + "');", null);
                        }
                    } else {
                        webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
                    }
                } catch (IOException exception) {
                    webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
                }
            }
        } else if (requestCode == 4228) {
            // A cancelled or failed photo capture reports undefined.
            webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
        } else if (requestCode == 4229 && resultCode == Activity.RESULT_OK) {
            // Videos are not processed, and the capture path is passed through as it is.
            webView.evaluateJavascript("briderioContainer.mediaFileUploaded('file://" + mCurrentVideoPath + "');", null);
        } else if (requestCode == 4229) {
            webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
        } else if (requestCode == 4230 && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            String filePath = "file://" + uriToRealPath(this, uri);
            // escape for use inside a single-quoted JS string
            String escapedPath = filePath.replace("\\", "\\\\").replace("'", "\\'");
            webView.evaluateJavascript("briderioContainer.mediaFileUploaded('" + escapedPath + "');", null);
        } else if (requestCode == 4230) {
            webView.evaluateJavascript("briderioContainer.mediaFileUploaded(undefined);", null);
        } else if (resultCode == Flags.RELOAD_PAGE.ordinal()) {
            if (appStarted) {
                downloader.downloaderContext = null;
                loadIndex();
            } else {
                startApp();
            }
        }
    }

    /**
     * Copies the content behind uri into the downloads folder under the content root and returns
     * the absolute path of the copy, or an empty string on any exception.
     */
    private String uriToRealPath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = this.getContentResolver();
            InputStream inputStream = resolver.openInputStream(uri);
            // The folder is created on demand; mkdirs failing is only noticed later, when the temp
            // file cannot be created.
            File targetDir  = new File(Settings.getContentRoot() + "/downloads/");

            if(!targetDir.exists()){
                targetDir.mkdirs();
            }
            String fileName = "";
            // The display name is read from the provider, if it offers one, to become the file
            // name suffix.
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = cursor.getString(nameIndex);
                cursor.close();
            }
            // A null name becomes empty; getName then keeps only the last path segment, so a name
            // such as a/b.txt becomes b.txt.
            if (fileName == null) {
                fileName = "";
            }
            fileName = new File(fileName).getName();

            // The name is the prefix with a yyyyMMdd_HHmmss timestamp, then the random part added
            // by createTempFile, then the display name, so repeated picks of the same file never
            // collide.
            File destinationFile = File.createTempFile("briderio_tempfile_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()),
                    fileName, targetDir);
            OutputStream outputStream = new FileOutputStream(destinationFile);
            // Copies in 4 KiB chunks until read returns -1; both streams are closed in the inner
            // finally even if a write fails.
            byte[] buffer = new byte[4 * 1024];
            int read;
            try {
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

                outputStream.flush();
            }
            finally {
                inputStream.close();
                outputStream.close();
            }

            return destinationFile.getAbsolutePath();
        } catch (Exception e) {
            L.d(this, e.getMessage());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the index URL from the content root. Without content updates, the first android_asset
     * in the root is replaced, and shouldInterceptRequest maps it back to serve assets. With
     * updates and the non-legacy protocol, the bundled 2vizcon.html is copied over the
     * content-root copy on every call.
     */
    private void loadIndex() {
        String contentRoot = Settings.getContentRoot();
        if (!Config.enableContentUpdates) {
            contentRoot = contentRoot.replaceFirst("android_asset", "2vizcon");
        } else {
            if (!Config.legacyDownloadProtocol) {
                // This branch uses the unmodified root, which equals contentRoot here.
                String pathString = Settings.getContentRoot() + "/initContent/client/htdocs/2vizcon.html";
                File indexFile = new File(pathString);

                try {
                    File dir = new File(indexFile.getParent());

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    InputStream file = context.getAssets().open("2vizcon.html");
                    FileWriter writer = new FileWriter(indexFile);
                    IOUtils.copy(file, writer, "UTF-8");
                    writer.close();
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        L.d(this, "Loading file: file://" + contentRoot + "/initContent/client/htdocs/2vizcon.html");

        // lastURL must be set before loadUrl so that onPageFinished can match the finished page.
        this.lastURL = "file://" + contentRoot + "/initContent/client/htdocs/2vizcon.html";
        webView.loadUrl(this.lastURL);
    }

    /**
     * The version code defaults to 0 when the lookup fails; the zip is opened only once and then
     * reused, with the version code as main version and 1 as patch version.
     */
    public void loadZipResourceFile() throws IOException {
        // Open the app's main expansion file for the current version code
        int versionCode = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);

            versionCode = pi.versionCode;
        } catch (Exception e) {
        }

        if (zipResourceFile == null) {
            zipResourceFile = APKExpansionSupport.getAPKExpansionZipFile(context, versionCode, 1);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the activity here; the page decides
        // what happens.
        executeJS("briderioContainer.backPressed();");
    }

    @Override
    protected void onResume() {
        // backgrounded is set in onPause and never reset here, so after the first pause every
        // resume sends appForegrounded and runs the update checks.
        if (backgrounded) {
            L.d(this, "Back from backgrounded state");
            executeJS("briderioContainer.dispatchEvent('appForegrounded', " + System.currentTimeMillis() + ");");

            if (Config.enableContentUpdates) {
                downloader.checkForUpdates();
            }
            if (Config.enableContainerUpdates) {
                downloader.checkForContainerUpdate();
            }
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // lastClose is only stored once content has been loaded, and loadJSInterface later passes
        // it to nativeCalls.
        if (this.appLoadedOnce) {
            Settings.setLong("lastClose", System.currentTimeMillis());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The page receives the pause time in milliseconds before the flag is set.
        executeJS("briderioContainer.dispatchEvent('appBackgrounded', " + System.currentTimeMillis() + ");");
        backgrounded = true;
    }

    /**
     * Serves the page and its resources and injects the native scripts; the view passed to the
     * constructor is not used.
     */
    final class BrideRioWebViewClient extends WebViewClient {
        public BrideRioWebViewClient(WebView view) {
        }

        /**
         * evaluateJavascript returns a JSON-encoded result, so the marker string arrives as "yes"
         * in quotes. Injection is skipped when the marker exists, which keeps repeated finish
         * events for the same document from injecting twice, while a fresh document injects again.
         */
        private void loadJSInterface(final WebView view) {
            view.evaluateJavascript("window.nativeInterfaceLoadCompleted", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (!value.equalsIgnoreCase("\"yes\"")) {
                        // log last start
                        MainActivity.this.nativeCalls.lastStart = System.currentTimeMillis();
                        if (Settings.getLong("lastClose") != 0) {
                            MainActivity.this.nativeCalls.lastClose = Settings.getLong("lastClose");
                        }

                        // a non-zero content timestamp marks the app as loaded once
                        if (Settings.getLong("timestamp") > 0) {
                            appLoadedOnce = true;
                        }

                        // inject NativeInterface.js & start.js
                        StringBuilder builder = new StringBuilder();

                        try {
                            // The lines are joined without line breaks, so NativeInterface.js must
                            // not rely on them, for example through // comments.
                            BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("NativeInterface.js"), "UTF-8"));
                            String str;
                            while ((str = in.readLine()) != null) {
                                builder.append(str);
                            }
                            in.close();
                            L.d(this, "Native functions loaded");
                            view.evaluateJavascript(builder.toString(), null);
                            // start.js comes from the APK assets when neither content updates nor
                            // the expansion downloader are enabled, from the expansion zip when
                            // the downloader is enabled, and otherwise from the file under the
                            // content root.
                            String startFilePath = Settings.getContentRoot();
                            if (!Config.enableContentUpdates) {
                                startFilePath = startFilePath.replaceFirst("android_asset", "2vizcon");
                            }
                            startFilePath += "/initContent/client/htdocs/start.js";

                            String contents = "";
                            if (!Config.enableContentUpdates && !Config.apkxDownloader) {
                                AssetManager assetManager = context.getAssets();
                                try {
                                    L.d(this, assetManager.toString());
                                    BufferedReader assetReader = new BufferedReader(new InputStreamReader(context.getAssets().open("initContent/client/htdocs/start.js"), "UTF-8"));
                                    try {
                                        StringBuilder contentBuilder = new StringBuilder();
                                        String content;
                                        content = assetReader.readLine();
                                        while (content != null) {
                                            contentBuilder.append(content).append("\n");
                                            content = assetReader.readLine();
                                        }

                                        contents = contentBuilder.toString();
                                    } finally {
                                        assetReader.close();
                                    }
                                } catch (Exception e) {
                                    L.d(this, e.getLocalizedMessage());
                                }
                            } else {
                                if (Config.apkxDownloader) {
                                    // The zip entry is looked up under the name that maskOutPath
                                    // returns for the file path.
                                    String maskFileName = maskOutPath(startFilePath);
                                    InputStream file = zipResourceFile.getInputStream(maskFileName);
                                    StringWriter writer = new StringWriter();
                                    IOUtils.copy(file, writer, "UTF-8");
                                    file.close();
                                    contents = writer.toString();
                                } else {
                                    BufferedReader startReader = new BufferedReader(new FileReader(startFilePath));
                                    try {
                                        StringBuilder contentBuilder = new StringBuilder();
                                        String content;
                                        content = startReader.readLine();
                                        while (content != null) {
                                            contentBuilder.append(content).append("\n");
                                            content = startReader.readLine();
                                        }

                                        contents = contentBuilder.toString();
                                    } finally {
                                        startReader.close();
                                    }
                                }
                            }
                            // Runs even when contents stayed empty after an asset read failure.
                            view.evaluateJavascript(contents, null);
                        } catch (IOException e) {
                            // An IOException skips start.js, but the marker below is still set, so
                            // the scripts are not retried for this page.
                            L.d(this, "Native function loading failed");
                        }
                        // The marker is set last, after both scripts have been queued.
                        view.evaluateJavascript("window.nativeInterfaceLoadCompleted = 'yes';", null);
                    }
                }
            });
        }

        /**
         * Only the index page triggers injection; other pages loaded in the same webView are left
         * alone.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // check if processed url has anchor
            if (url.indexOf("#") != -1) {
                String[] urlParts = url.split("#");
                url = urlParts[0];
            }

            if (url.equals(lastURL)) {
                L.d(this, url);
                loadJSInterface(view);
            }
        }

        /**
         * Picks at most one of four branches from the Config flags, in order; every failure falls
         * through to the default load at the end.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // Decrypts the index from the file system. Without content updates, the first 2vizcon
            // in the path is turned back into android_asset, reversing loadIndex.
            if (Config.decrypt_index_file && url.startsWith("file://") && url.endsWith("2vizcon.html") && !Config.apkxDownloader) {
                String filePath = url.replaceFirst("file://", "");

                if (!Config.enableContentUpdates) {
                    filePath = filePath.replaceFirst("2vizcon", "android_asset");
                }
                try {
                    // The crypt object is created lazily and kept for later requests, including
                    // those of the expansion-zip branch.
                    if (crypt == null) {
                        crypt = new BrideRioCryptServerAndroid(context);
                        crypt.setpass(Config.decrypt_key);
                    }

                    // On any exception, a null response falls through to the default load.
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(crypt.decryptFile(filePath).getBytes("UTF8")));
                } catch (Exception e) {
                }
            } else if (!Config.enableContentUpdates && !Config.apkxDownloader && url.startsWith("file://")) {
                String filePath = url.replaceFirst("file://", "");
                filePath = filePath.replaceFirst("2vizcon", "android_asset");
                AssetManager assetManager = context.getAssets();
                try {
                    L.d(this, assetManager.toString());
                    String assetPath = filePath.replace("//", "/");
                    assetPath = assetPath.replaceFirst("/android_asset/", "");
                    assetPath = assetPath.split("\\?", 2)[0];
                    InputStream anInputStream = context.getAssets().open(assetPath);
                    String localPath = filePath.split("\\?", 2)[0];
                    // The MIME type is guessed from the file name and falls back to
                    // application/octet-stream when unknown; UTF-8 is declared as the encoding for
                    // every type.
                    String mimetype = URLConnection.guessContentTypeFromName((new File(localPath)).getName());
                    if (mimetype == null) {
                        mimetype = "application/octet-stream";
                    }
                    return new WebResourceResponse(mimetype, "UTF-8", anInputStream);
                } catch (Exception e) {
                    L.d(this, e.getLocalizedMessage());
                }
            } else if (Config.decrypt_index_file && url.startsWith("file://") && url.endsWith("2vizcon.html") && Config.apkxDownloader) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    try {
                        if (zipResourceFile != null && url != maskOutPath(url)) {
                            final String maskFileName = maskOutPath(url);
                            InputStream file = zipResourceFile.getInputStream(maskFileName);
                            StringWriter writer = new StringWriter();
                            IOUtils.copy(file, writer, "UTF-8");
                            file.close();
                            String html = writer.toString();

                            if (crypt == null) {
                                crypt = new BrideRioCryptServerAndroid(context);
                                crypt.setpass(Config.decrypt_key);
                            }

                            html = crypt.decrypt(html);
                            return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(html.getBytes("UTF8")));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (!Config.enableContentUpdates && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    if (zipResourceFile != null && url != maskOutPath(url)) {
                        String obbMaskedFileName = maskOutPath(url);
                        InputStream fileStream = zipResourceFile.getInputStream(obbMaskedFileName);
                        String mimetype = URLConnection.guessContentTypeFromName(url);
                        if (mimetype == null) {
                            mimetype = "application/octet-stream";
                        }
                        return new WebResourceResponse(mimetype, "UTF-8", fileStream);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The default lets the WebView load the URL itself.
            return super.shouldInterceptRequest(view, request);
        }
    }
}
