/*
 * Checks that with content updates switched off, the main activity loads its index from the
 * bundled assets and serves that page and the updater page as HTML. It also checks that the
 * bundled start.js is injected once the page finishes and that the stub update server receives no
 * request.
 */
package com.briderio.container;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssetModeTest extends AppTestSupport {

    @Test
    public void indexFilesAndStartJsComeFromTheAssets() throws Exception {
        Config.enableContentUpdates = false;
        MainActivity main = launch().get();
        String index = "file:///2vizcon//initContent/client/htdocs/2vizcon.html";
        assertEquals(index, shadowOf(main.webView).getLastLoadedUrl());
        assertTrue(served(main, index, "text/html").startsWith("<!DOCTYPE html>"));
        assertTrue(served(main, "file:///2vizcon//updaterContent/index.html?v=1", "text/html").contains("window.briderioUpdater"));

        pageFinished(main);
        String startJs = FileUtils.readFileToString(new File("src/main/assets/initContent/client/htdocs/start.js"), "UTF-8");
        assertTrue(scripts(main).contains(startJs));
        // Asset mode must not contact the server at all, so the stub's request log stays empty.
        assertTrue(server.requests.isEmpty());
    }
}
