/*
 * Exercises the APK expansion file path in two cases. Without an expansion file, the main activity
 * starts the downloader service and opens the download screen, which loads the updater page. That
 * screen passes the service's refusal, progress, a retry and completion on to the page as
 * briderioUpdater calls, then closes with a reload result. With a main expansion file of the
 * expected size in place, no download screen opens, and both the index page and start.js are
 * served from the zip inside that file.
 */
package com.briderio.container;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.briderio.container.APKExtensions.APKExtensionDownloadActivity;
import com.briderio.container.APKExtensions.BrideRioDownloaderService;
import com.briderio.container.general.Flags;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExpansionTest extends AppTestSupport {

    @Test
    public void withoutFilesTheRefusedDownloadProgressRetryAndCompletionReachTheScreen() throws Exception {
        Config.apkxDownloader = true;
        MainActivity main = launch().get();
        // The activity only records the service start, so the test builds the service from the
        // same intent and registers its binder; a later bindService to that component then
        // receives it.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BrideRioDownloaderService.class.getName(), serviceIntent.getComponent().getClassName());
        ServiceController<BrideRioDownloaderService> service = Robolectric.buildService(BrideRioDownloaderService.class, serviceIntent).create().startCommand(0, 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BrideRioDownloaderService.class), service.get().onBind(serviceIntent));

        // The download screen is started for a result, and the end of the test reads that result
        // back as the reload flag.
        Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(APKExtensionDownloadActivity.class.getName(), screen.getComponent().getClassName());
        APKExtensionDownloadActivity download = Robolectric.buildActivity(APKExtensionDownloadActivity.class, screen).setup().get();
        assertEquals("file:///android_asset/updaterContent/index.html", shadowOf(download.webView).getLastLoadedUrl());
        pageFinished(download);
        // readLines drops the line breaks, so the injected interface script is expected as its
        // lines joined with no separator.
        assertTrue(scripts(download).contains(String.join("", FileUtils.readLines(new File("src/main/assets/NativeInterface.js"), "UTF-8"))));
        // The service's first answer reaches the page through the binding set up above, as a
        // locationError problem.
        waitForScript(download, "briderioUpdater.downloadProblem('locationError')");

        // This reports 1000 bytes in total with 250 done; the page receives them as totalSize and
        // currentSize in a JSON string, along with fixed file and md5 labels.
        download.onDownloadProgress(new DownloadProgressInfo(1000, 250));
        waitForScript(download, "briderioUpdater.progress('{\"totalSize\":1000,\"currentSize\":250,\"file\":\"APKExtension\",\"md5\":\"Downloading APK extension file\"}')");

        // A retry makes the service answer again, so the same problem must reach the page a second
        // time, and frequency counts both.
        call(download, "{method: 'retryDownload'}");
        waitFor("the service's answer", () -> Collections.frequency(scripts(download), "briderioUpdater.downloadProblem('locationError')") == 2);

        // the completion shows for two seconds before the screen closes to reload the index
        download.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertFalse(download.isFinishing());
        // Idling the main looper for two seconds runs the delayed close that was posted on
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(scripts(download).contains("briderioUpdater.updateComplete();"));
        assertTrue(download.isFinishing());
        // The main activity receives the ordinal of Flags.RELOAD_PAGE as the result code.
        assertEquals(Flags.RELOAD_PAGE.ordinal(), shadowOf(download).getResultCode());
    }

    @Test
    public void withTheMainFileIndexAndStartJsComeFromIt() throws Exception {
        String page = FileUtils.readFileToString(new File("src/main/assets/initContent/client/htdocs/2vizcon.html"), "UTF-8");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip holds two entries at the asset paths: the real index page, and a one-line
        // start.js whose marker shows it came from the zip.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("initContent/client/htdocs/2vizcon.html"));
            out.write(page.getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("initContent/client/htdocs/start.js"));
            out.write("var fromObb = true;\n".getBytes("UTF-8"));
        }
        // the expected size: the zip after a sparse gap
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.briderio.container/main.1651173007.com.briderio.container.obb");
        obb.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(obb, "rw")) {
            // The zip is appended after the gap, so the file ends at exactly 744520161 bytes; for
            // a 900-byte zip the gap is 744519261 bytes.
            file.setLength(744520161L - zip.size());
            file.seek(file.length());
            file.write(zip.toByteArray());
        }

        Config.apkxDownloader = true;
        Config.enableContentUpdates = false;
        MainActivity main = launch().get();
        // With the file already present, no download screen is started.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // The index URL is read from the WebView rather than fixed, and it must serve the page
        // held in the zip.
        String index = shadowOf(main.webView).getLastLoadedUrl();
        assertTrue(served(main, index, "text/html").startsWith("<!DOCTYPE html>"));
        pageFinished(main);
        assertTrue(scripts(main).contains("var fromObb = true;\n"));
    }
}
