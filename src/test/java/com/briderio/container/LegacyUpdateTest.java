/*
 * Runs the legacy content update against the stub UpdateServer. On first start nothing loads until
 * the updater downloads the content, storing each file's checksum under a FileList key and the
 * server timestamp under DirectValuetimestamp; closing the updater then loads the index. On a
 * later start, a changed file is replaced after a transfer that fails its checksum is retried. A
 * file gone from the server loses both its local copy and its key. An answer without a file list
 * stops with locationError and leaves the content and keys alone.
 */
package com.briderio.container;

import com.briderio.container.encryption.MD5;
import com.briderio.container.stubs.UpdateServer;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LegacyUpdateTest extends AppTestSupport {

    @Test
    public void firstStartDownloadsContentAndReloadsIndex() throws Exception {
        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        assertTrue(scripts(updater).contains("briderioUpdater.updateAvailable(false);"));
        // No content exists yet, so the main WebView has loaded no URL.
        assertNull(shadowOf(main.webView).getLastLoadedUrl());

        call(updater, "{method: 'startUpdate'}");
        waitForScript(updater, "briderioUpdater.updateComplete();");
        File startJs = new File(contentRoot(), "initContent/client/htdocs/start.js");
        assertEquals(FileUtils.readFileToString(new File(content, "initContent/client/htdocs/start.js"), "UTF-8"),
                FileUtils.readFileToString(startJs, "UTF-8"));
        // The key joins FileList, the content folder and the relative path; the comparison ignores
        // case, so the stored checksum may be in either case.
        assertTrue(MD5.getChecksum(startJs).equalsIgnoreCase(settings().getString("FileListinitContentclient/htdocs/start.js", "")));
        assertTrue(scripts(updater).stream().anyMatch(s -> s.startsWith("briderioUpdater.progress('{\"totalSize\":")));

        closeUpdater(main, updater);
        assertEquals(indexURL(), shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(server.timestamp(), settings().getLong("DirectValuetimestamp", 0));
    }

    @Test
    public void laterStartUpdatesChangedAndRemovedFilesAndRetriesDamagedOne() throws Exception {
        // data.txt is installed with the content and then deleted from the server's copy, so the
        // update must remove it locally.
        File data = new File(content, "initContent/client/htdocs/data.txt");
        FileUtils.writeStringToFile(data, "old data", "UTF-8");
        installContent();
        File startJs = new File(content, "initContent/client/htdocs/start.js");
        FileUtils.writeStringToFile(startJs, "document.title = 'New';\n", "UTF-8");
        // start.js gets new text and a modification time a minute ahead, so it differs from the
        // installed copy in both respects.
        startJs.setLastModified(System.currentTimeMillis() + 60000);
        data.delete();
        // the first transfer of start.js arrives damaged
        startServer(new UpdateServer(content) {
            // The flag is set on the first start.js request, so only that answer is damaged and
            // the retry gets the real file.
            boolean damaged;

            @Override
            protected void handle(HttpExchange exchange) throws Exception {
                if (!damaged && exchange.getRequestURI().getPath().endsWith("/start.js")) {
                    damaged = true;
                    send(exchange, 200, "damaged");
                } else {
                    super.handle(exchange);
                }
            }
        });

        MainActivity main = launch().get();
        assertEquals(indexURL(), shadowOf(main.webView).getLastLoadedUrl());
        DownloadActivity updater = openUpdater(main);
        assertTrue(scripts(updater).contains("briderioUpdater.updateAvailable(true);"));

        call(updater, "{method: 'startUpdate'}");
        // The damaged body fails the checksum check and is reported as md5Error; retrying then
        // completes the update.
        waitForScript(updater, "briderioUpdater.downloadProblem('md5Error')");
        call(updater, "{method: 'retryDownload'}");
        waitForScript(updater, "briderioUpdater.updateComplete();");
        assertEquals("document.title = 'New';\n",
                FileUtils.readFileToString(new File(contentRoot(), "initContent/client/htdocs/start.js"), "UTF-8"));
        assertFalse(new File(contentRoot(), "initContent/client/htdocs/data.txt").exists());
        assertFalse(settings().contains("FileListinitContentclient/htdocs/data.txt"));
    }

    @Test
    public void anAnswerWithoutFileListKeepsTheContent() throws Exception {
        installContent();
        new File(content, "initContent/client/htdocs/start.js").setLastModified(System.currentTimeMillis() + 60000);
        startServer(new UpdateServer(content) {
            @Override
            protected void handle(HttpExchange exchange) throws Exception {
                // Only the plain update.php request, with no query string, gets an empty JSON
                // array; every other request is handled by the stub as usual.
                if (exchange.getRequestURI().getPath().endsWith("/update.php") && exchange.getRequestURI().getQuery() == null) {
                    send(exchange, 200, "[]");
                } else {
                    super.handle(exchange);
                }
            }
        });

        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        call(updater, "{method: 'startUpdate'}");
        // An empty list counts as a failed answer rather than a server with no files, so nothing
        // is deleted.
        waitForScript(updater, "briderioUpdater.downloadProblem('locationError');");
        assertTrue(new File(contentRoot(), "initContent/client/htdocs/start.js").exists());
        assertTrue(settings().contains("FileListinitContentclient/htdocs/start.js"));
    }
}
