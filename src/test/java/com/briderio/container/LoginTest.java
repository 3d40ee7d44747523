/*
 * Tests login on the updater screen under both download protocols. The shared helper registers one
 * user on the stub server and waits for the login prompt. It then sends a wrong password, which
 * brings the prompt back with its error flag true, and then the right one, after which an update
 * check answers. Logout must clear the stored credentials, and under the v2 protocol the token
 * too.
 */
package com.briderio.container;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestSupport {

    /**
     * firstLogin is the prompt script expected before any attempt.
     */
    private DownloadActivity loginWrongThenRight(String firstLogin) throws Exception {
        server.users.put("anna", "secret");
        MainActivity main = launch().get();
        DownloadActivity updater = openUpdater(main);
        waitForScript(updater, firstLogin);

        call(updater, "{method: 'login', username: 'anna', password: 'wrong'}");
        waitForScript(updater, "briderioUpdater.showLogin(true);");
        call(updater, "{method: 'login', username: 'anna', password: 'secret'}");
        waitForScript(updater, "briderioUpdater.updateAvailable(false);");
        return updater;
    }

    @Test
    public void legacyLoginLetsTheUpdateRunAndLogoutForgetsIt() throws Exception {
        DownloadActivity updater = loginWrongThenRight("briderioUpdater.showLogin(false);");
        call(updater, "{method: 'startUpdate'}");
        waitForScript(updater, "briderioUpdater.updateComplete();");

        call(updater, "{method: 'logout'}");
        assertEquals("", settings().getString("DirectValuelogin_username", ""));
        assertEquals("", settings().getString("DirectValuelogin_password", ""));
        // After logout the plain login prompt is shown a second time.
        waitFor("the login again", () -> Collections.frequency(scripts(updater), "briderioUpdater.showLogin(false);") == 2);
    }

    @Test
    public void v2LoginGetsTokenAndLogoutForgetsIt() throws Exception {
        Config.legacyDownloadProtocol = false;
        DownloadActivity updater = loginWrongThenRight("briderioUpdater.showLogin(false);");
        // The v2 login keeps the username in the settings.
        assertEquals("anna", settings().getString("DirectValuelogin_username", ""));

        call(updater, "{method: 'logout'}");
        assertEquals("", settings().getString("DirectValuelogin_password", ""));
        assertEquals("", settings().getString("DirectValueauthToken", ""));
    }
}
