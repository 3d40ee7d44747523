/*
 * Checks push registration. With push enabled, starting the app starts RegistrationIntentService,
 * which subscribes its token with the stub server. Each JSON subscription carries the type, the
 * token, the stored login and an app id taken from the project folder of the update URL.
 * subscription(i) waits until the server has recorded i+1 of them and parses the i-th.
 */
package com.briderio.container;

import android.content.Intent;

import com.briderio.container.Push.RegistrationIntentService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestSupport {

    private JsonObject subscription(int i) throws InterruptedException {
        waitFor("subscription " + i, () -> server.subscriptions.size() > i);
        return JsonParser.parseString(server.subscriptions.get(i)).getAsJsonObject();
    }

    @Test
    public void startRegistersTokenWithUserAndAppId() throws Exception {
        Config.enablePushMsgs = true;
        installContent();
        launch();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        // The start is only recorded, so the test builds the service and runs its start command
        // itself.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);

        JsonObject first = subscription(0);
        assertEquals("android", first.get("type").getAsString());
        assertEquals("", first.get("password").getAsString());
        // Only the token's 30-character prefix is compared.
        assertEquals("PUSH_SENDER_ID_PLACEHOLDER:GCM", first.get("token").getAsString().substring(0, 30));
        assertEquals("briderio.1-2-3-4-5.live", first.get("appid").getAsString());

        // after a login the stored user is sent; a project folder of fewer than six parts gives no app id
        settings().edit().putString("DirectValuelogin_username", "anna").putString("DirectValuelogin_password", "secret").commit();
        Config.updateURL = base + "/projects/acme-1-2/live/";
        // The running instance is called directly, so the second subscription picks up the new
        // login and update URL.
        RegistrationIntentService.singleton.sendRegistrationToServer();
        JsonObject second = subscription(1);
        assertEquals("anna", second.get("user").getAsString());
        assertEquals("secret", second.get("password").getAsString());
        assertEquals("", second.get("appid").getAsString());
    }
}
