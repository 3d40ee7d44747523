/*
 * Exercises the updater screen, a DownloadActivity opened from the main activity. The first test
 * checks that it loads the bundled updater, localizes it to the device language, installs the
 * served updater into the content root on update, and runs that copy next time. The other tests
 * check the result codes of closing and of loadpage, and what the screen reports when no server
 * answers.
 */
package com.briderio.container;

import com.briderio.container.general.Flags;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdaterScreenTest extends AppTestSupport {

    @Test
    public void localizesCopiesBundledUpdaterOnceAndUpdatesIt() throws Exception {
        // The served updater differs from the bundled one, so the update has a new index.html to
        // install.
        FileUtils.writeStringToFile(new File(content, "updaterContent/index.html"), "<html>new updater</html>", "UTF-8");
        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        assertEquals("file:///android_asset/updaterContent/index.html", shadowOf(updater.webView).getLastLoadedUrl());
        // Localization uses only the language part of the default locale, for example "en" for
        // en_US.
        assertTrue(scripts(updater).contains("updaterLocalization.localize('" + Locale.getDefault().getLanguage() + "');"));

        call(updater, "{method: 'startIncludedUpdater'}");
        // startIncludedUpdater leaves the loaded page unchanged.
        assertEquals("file:///android_asset/updaterContent/index.html", shadowOf(updater.webView).getLastLoadedUrl());

        call(updater, "{method: 'startUpdate'}");
        waitForScript(updater, "briderioUpdater.updateComplete();");
        File installed = new File(contentRoot(), "updaterContent/index.html");
        assertEquals("<html>new updater</html>", FileUtils.readFileToString(installed, "UTF-8"));
        assertTrue(new File(contentRoot(), "updaterContent/jquery.min.js").exists());

        // the next updater screen runs from the content root, and the bundled one is not copied again
        DownloadActivity next = Robolectric.buildActivity(DownloadActivity.class, updaterRequest.intent).setup().get();
        assertEquals("file://" + installed.getAbsolutePath(), shadowOf(next.webView).getLastLoadedUrl());
        main.downloader.startUpdate();
        // Counts update.php requests across both runs, so 2 means the second update reached the
        // server.
        waitFor("the second update", () -> server.requests.stream().filter(r -> r.endsWith("/update.php")).count() == 2);
        // A missing flag counts as still running, because the default here is true.
        waitFor("the second update to end", () -> !settings().getBoolean("DirectValueupdateRunning", true));
        // Only the first update downloads the updater's index.html.
        assertEquals(1, server.requests.stream().filter(r -> r.endsWith("/files/updaterContent/index.html")).count());
    }

    @Test
    public void laterKeepsTheContentAndLoadpageReloadsIt() throws Exception {
        installContent();
        // UpdateServer takes its timestamp from the newest file's time, so this pushes the server
        // timestamp a minute ahead.
        new File(content, "initContent/client/htdocs/start.js").setLastModified(System.currentTimeMillis() + 60000);
        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        assertTrue(scripts(updater).contains("briderioUpdater.updateAvailable(true);"));
        call(updater, "{method: 'closeUpdater'}");
        assertTrue(updater.isFinishing());
        // Closing gives result code 0, which is distinct from the RELOAD_PAGE code checked below.
        assertEquals(0, shadowOf(updater).getResultCode());

        DownloadActivity next = Robolectric.buildActivity(DownloadActivity.class, updaterRequest.intent).setup().get();
        call(next, "{method: 'loadpage'}");
        assertTrue(next.isFinishing());
        assertEquals(Flags.RELOAD_PAGE.ordinal(), shadowOf(next).getResultCode());
    }

    @Test
    public void firstStartWithoutServerNeedsUpdate() throws Exception {
        // With the server stopped before launch, the updater reports updateNeeded, and an
        // attempted update ends in a locationError.
        server.stop();
        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        assertTrue(scripts(updater).contains("briderioUpdater.updateNeeded();"));

        call(updater, "{method: 'startUpdate'}");
        waitForScript(updater, "briderioUpdater.downloadProblem('locationError');");
    }
}
