/*
 * Checks the container self-update. When the stub server reports a higher APK version code, the
 * main activity downloads the APK into the Download folder of its external files and starts a
 * package-install view intent on it. Once the reported code is lowered again, updateAvailable()
 * must return false.
 */
package com.briderio.container;

import android.content.Intent;
import android.net.Uri;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ContainerUpdateTest extends AppTestSupport {

    @Test
    public void newerRemoteVersionIsDownloadedAndInstalled() throws Exception {
        byte[] apk = "a newer APK".getBytes("UTF-8");
        FileUtils.writeByteArrayToFile(new File(content, "apk/app.apk"), apk);
        // This code is one above the one reported at the end, which must not count as an update.
        server.apkVersionCode = 1651173008;
        Config.enableContainerUpdates = true;
        installContent();
        MainActivity main = launch().get();

        // The download runs in the background, so the test polls until a started activity is
        // queued; peek leaves it in place for getNextStartedActivity below.
        waitFor("the install prompt", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        File downloaded = new File(main.getExternalFilesDir(null), "Download/app.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(downloaded), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(downloaded));

        // With the reported code one lower, no update is offered any more.
        server.apkVersionCode = 1651173007;
        assertFalse(main.downloader.updateAvailable());
    }
}
