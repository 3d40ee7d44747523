/*
 * Drives the main activity through start-up and its lifecycle. It checks that the index page is
 * loaded, that the native interface and start.js are each injected once after the page finishes,
 * and that getLastStart answers with the activity's own lastStart. It also checks that back,
 * configuration change, pause and resume each reach the page as scripts, and that stopping stores
 * a last-close time.
 */
package com.briderio.container;

import android.content.res.Configuration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestSupport {

    @Test
    public void showsIndexInjectsScriptsAndForwardsLifecycle() throws Exception {
        installContent();
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        assertEquals(indexURL(), shadowOf(main.webView).getLastLoadedUrl());

        pageFinished(main);
        // Joining the lines with "" drops every line break, so the injected script must be the
        // asset with its line ends removed.
        String nativeInterface = String.join("", FileUtils.readLines(new File("src/main/assets/NativeInterface.js"), "UTF-8"));
        String startJs = FileUtils.readFileToString(new File(content, "initContent/client/htdocs/start.js"), "UTF-8");
        // Exactly one each: a second injection of either script would fail here.
        assertEquals(1, Collections.frequency(scripts(main), nativeInterface));
        assertEquals(1, Collections.frequency(scripts(main), startJs));
        call(main, "{method: 'getLastStart'}");
        // The dispatched event must carry the same lastStart value that nativeCalls holds, not
        // just any number.
        waitFor("lastStart", () -> scripts(main).stream().anyMatch(s -> s.startsWith("briderioContainer.dispatchEvent('lastStart', {")
                && s.contains("\"lastStart\":" + main.nativeCalls.lastStart)));
        assertTrue(main.nativeCalls.lastStart > 0);

        main.onBackPressed();
        waitForScript(main, "briderioContainer.backPressed();");
        main.onConfigurationChanged(new Configuration());
        // The resize dispatch must already be the newest script right after the call, with no
        // waiting.
        assertTrue(scripts(main).get(scripts(main).size() - 1).contains("briderioContainer.dispatchEvent('resize')"));

        controller.pause();
        waitFor("appBackgrounded", () -> scripts(main).stream().anyMatch(s -> s.startsWith("briderioContainer.dispatchEvent('appBackgrounded'")));
        controller.resume();
        waitFor("appForegrounded", () -> scripts(main).stream().anyMatch(s -> s.startsWith("briderioContainer.dispatchEvent('appForegrounded'")));

        controller.stop();
        // A zero default means the test fails unless stopping the activity wrote a positive
        // lastClose.
        assertTrue(settings().getLong("DirectValuelastClose", 0) > 0);
    }
}
