package com.briderio.container.general;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.briderio.container.Config;
import com.briderio.container.KeyboardHeightHelper;
import com.briderio.container.encryption.BrideRioCryptServerAndroid;
import com.briderio.container.network.Downloader;
import com.briderio.container.storage.Settings;

import java.io.File;
import java.io.IOException;

/**
 * Base of every screen: a full screen WebView with the NativeCalls bridge, the file chooser for
 * {@code <input type=file>} (request code 5173) and keyboard panning.
 */
public class WebViewActivity extends Activity {

    public WebView webView;
    public WebViewActivity context;
    public Downloader downloader;
    public NativeCalls nativeCalls;
    public BrideRioCryptServerAndroid crypt;
    public ZipResourceFile zipResourceFile;

    public boolean backgrounded = false;
    public boolean waitingForPermission = false;

    // <input type=file>: the page's callback and the camera file offered beside the picker
    public ValueCallback<Uri[]> mFilePathCallback;
    public String mCameraPhotoUri;

    // Media capture started by NativeCalls (4228 photo, 4229 video)
    public String mCurrentPhotoPath;
    public int mCurrentPhotoMaxWidth;
    public int mCurrentPhotoMaxHeight;
    public String mCurrentVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        downloader = Downloader.getInstance();
        nativeCalls = new NativeCalls(this);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        webView.addJavascriptInterface(nativeCalls, NativeCalls.INTERFACE_NAME);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    File photoFile = createMediaFile("_upload.jpg", Environment.DIRECTORY_PICTURES);
                    mCameraPhotoUri = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                } catch (IOException e) {
                    mCameraPhotoUri = null;
                    takePictureIntent = null;
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, params.createIntent());
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0]);
                startActivityForResult(chooserIntent, 5173);
                return true;
            }
        });
        setContentView(webView);

        KeyboardHeightHelper.enable(this);
    }

    /**
     * Creates a new empty file for a capture in the app's external files.
     */
    public File createMediaFile(String suffix, String type) throws IOException {
        File dir = getExternalFilesDir(type);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return File.createTempFile("briderio_" + System.currentTimeMillis(), suffix, dir);
    }

    /**
     * Runs JavaScript in the page; may be called from any thread.
     */
    public void executeJS(final String js) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Masks the content root out of a local URL or path, giving the entry path inside the
     * expansion zip. Returns the same String object when the URL is not under the content root.
     */
    public String maskOutPath(String url) {
        String root = Settings.getContentRoot();
        if (!Config.enableContentUpdates) {
            root = root.replaceFirst("android_asset", "2vizcon");
        }
        root = (root + "/").replaceAll("/+", "/");
        String path = url.replaceFirst("file://", "").replaceAll("/+", "/");
        if (!path.startsWith(root)) {
            return url;
        }
        return path.substring(root.length()).split("\\?", 2)[0];
    }
}
