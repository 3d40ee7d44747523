/*
 * Runs updates over the v2 protocol against UpdateServer. The first test checks that a full update
 * writes the client library, the updater, the attachments, load.json and config.json. It then
 * checks that closing the updater reloads the index and stores the timestamp and checksum, and
 * that a later foreground ends the session. The second test checks that a checksum request
 * answered with 500 is made again, so the update still finishes.
 */
package com.briderio.container;

import com.briderio.container.stubs.UpdateServer;
import com.sun.net.httpserver.HttpExchange;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class V2UpdateTest extends AppTestSupport {

    @Test
    public void downloadsSnapshotLibrariesAndFilesThenEndsSession() throws Exception {
        // Setting this to false selects the v2 REST paths instead of update.php.
        Config.legacyDownloadProtocol = false;
        // With briderio.js present, the server's config lists the client library, and with
        // updaterContent/index.html present, it lists the update-screen library.
        FileUtils.writeStringToFile(new File(content, "initContent/client/htdocs/briderio.js"), "var briderio = {};\n", "UTF-8");
        FileUtils.writeStringToFile(new File(content, "updaterContent/index.html"), "<html>updated updater</html>", "UTF-8");

        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        DownloadActivity updater = openUpdater(main);
        waitForScript(updater, "briderioUpdater.updateAvailable(false);");

        call(updater, "{method: 'startUpdate'}");
        waitForScript(updater, "briderioUpdater.updateComplete();");
        File htdocs = new File(contentRoot(), "initContent/client/htdocs");
        assertEquals("var briderio = {};\n", FileUtils.readFileToString(new File(htdocs, "briderio.js"), "UTF-8"));
        assertEquals("<html>updated updater</html>", FileUtils.readFileToString(new File(contentRoot(), "updaterContent/index.html"), "UTF-8"));
        assertEquals(FileUtils.readFileToString(new File(content, "initContent/client/htdocs/start.js"), "UTF-8"),
                FileUtils.readFileToString(new File(htdocs, "start.js"), "UTF-8"));
        // UpdateServer lists the htdocs .js files in sorted path order, so load.json is exactly
        // ["briderio.js","start.js"].
        assertEquals("[\"briderio.js\",\"start.js\"]", FileUtils.readFileToString(new File(htdocs, "load.json"), "UTF-8"));
        // The server has no users, so its config sends userManagement false.
        assertTrue(FileUtils.readFileToString(new File(htdocs, "config.json"), "UTF-8").contains("\"userManagement\":false"));

        closeUpdater(main, updater);
        assertEquals(indexURL(), shadowOf(main.webView).getLastLoadedUrl());
        // The stored timestamp must equal the server's newest-file time, in seconds.
        assertEquals(server.timestamp(), settings().getLong("DirectValuetimestamp", 0));
        assertNotEquals("", settings().getString("DirectValuechecksum", ""));

        // back in the foreground the content is current: the session ends
        controller.pause().resume();
        // Only a HEAD request to endSession counts.
        waitFor("endSession", () -> server.requests.stream().anyMatch(r -> r.startsWith("HEAD") && r.endsWith("/api/auth/endSession")));
    }

    @Test
    public void aFailedChecksumRequestIsAskedAgain() throws Exception {
        Config.legacyDownloadProtocol = false;
        // Fails only the first checksum request with an empty 500 and passes every other request,
        // including later checksum requests, to the normal handler.
        startServer(new UpdateServer(content) {
            boolean failed;

            @Override
            protected void handle(HttpExchange exchange) throws Exception {
                if (!failed && exchange.getRequestURI().getPath().endsWith("/latest/checksum")) {
                    failed = true;
                    send(exchange, 500, "");
                } else {
                    super.handle(exchange);
                }
            }
        });

        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        waitForScript(updater, "briderioUpdater.updateAvailable(false);");
        call(updater, "{method: 'startUpdate'}");
        // The updater still finishes, and a non-empty stored checksum shows the retried checksum
        // request succeeded.
        waitFor("the updater to close", updater::isFinishing);
        assertNotEquals("", settings().getString("DirectValuechecksum", ""));
    }
}
