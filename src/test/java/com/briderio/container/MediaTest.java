/*
 * Walks the media bridge of the main activity. takePhoto starts the camera with an output file,
 * scales the captured picture to fit the requested box and reports the resized copy. takeVideo
 * reports its recorded path. pickFile copies the chosen content into the downloads folder of the
 * content root and reports the copy. A cancelled capture reports undefined. Each answer arrives as
 * a briderioContainer.mediaFileUploaded script, and a file chooser opened by the page is answered
 * with the picked URI.
 */
package com.briderio.container;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MediaTest extends AppTestSupport {

    /**
     * Returns the most recently evaluated script; with none recorded, get(-1) throws.
     */
    private static String lastScript(MainActivity main) {
        return scripts(main).get(scripts(main).size() - 1);
    }

    @Test
    public void photoIsScaledVideoAndPickedFileAreSentAndCancelSendsUndefined() throws Exception {
        installContent();
        MainActivity main = launch().get();

        call(main, "{method: 'takePhoto', maxWidth: 50, maxHeight: 40}");
        ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(4228, capture.requestCode);
        File original = new File(main.mCurrentPhotoPath);
        assertEquals(Uri.fromFile(original), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(original)) {
            // The picture is 200 by 100, twice as wide as it is tall.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).callOnActivityResult(4228, Activity.RESULT_OK, null);
        // The resized copy sits beside the original, named without the _original suffix.
        String resized = original.getAbsolutePath().replace("_original.jpg", ".jpg");
        assertEquals("briderioContainer.mediaFileUploaded('file://" + resized + "');", lastScript(main));
        Bitmap scaled = BitmapFactory.decodeFile(resized);
        // Fitting 200x100 into 50x40 makes width the tighter limit: the scale is 50/200 = 0.25,
        // giving 50x25 with the aspect ratio kept.
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());

        call(main, "{method: 'takePhoto'}");
        // A cancelled result sends undefined to the page, whatever request code the capture used.
        shadowOf(main).callOnActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("briderioContainer.mediaFileUploaded(undefined);", lastScript(main));

        call(main, "{method: 'takeVideo'}");
        // The result carries no data, so the reported path is mCurrentVideoPath rather than
        // anything from the result.
        shadowOf(main).callOnActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
        assertEquals("briderioContainer.mediaFileUploaded('file://" + main.mCurrentVideoPath + "');", lastScript(main));

        // a picked file is copied under the content root's downloads/
        Uri picked = Uri.parse("content://com.example.files/report.pdf");
        // The content resolver returns these three bytes for the URI.
        shadowOf(main.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        call(main, "{method: 'pickFile'}");
        shadowOf(main).callOnActivityResult(shadowOf(main).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        String sent = lastScript(main);
        // Removing the script prefix and the trailing quote, parenthesis and semicolon (3
        // characters) leaves the copy's path.
        String copy = sent.substring("briderioContainer.mediaFileUploaded('file://".length(), sent.length() - 3);
        assertTrue(copy.startsWith(new File(contentRoot(), "downloads").getAbsolutePath()));
        assertArrayEquals(new byte[]{1, 2, 3}, FileUtils.readFileToByteArray(new File(copy)));

        // <input type=file> gets the chosen file
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        shadowOf(main.webView).getWebChromeClient().onShowFileChooser(main.webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
        // The chooser uses its own request code, 5173, separate from the capture requests.
        assertEquals(5173, shadowOf(main).getNextStartedActivityForResult().requestCode);
        shadowOf(main).callOnActivityResult(5173, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, chosen.get());
    }
}
