/*
 * Fetches a GCM registration token on the IntentService worker thread. Unless
 * Config.manualPushMSGs is set, it then posts that token as JSON to Config.pushServerURL, together
 * with a user name, a password and an app id taken from Config.updateURL. The token lives in a
 * public field and the newest instance in a static singleton, so sendRegistrationToServer can be
 * called again once a token exists.
 */
package com.briderio.container.Push;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.briderio.container.Config;
import com.briderio.container.R;
import com.briderio.container.storage.Settings;

import java.util.Arrays;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Set in the constructor, so it refers to the most recently created instance and is null
     * before any.
     */
    public static RegistrationIntentService singleton;
    public RegistrationIntentService() {
        super(TAG);
        singleton = this;

    }

    public static String lastPush = "";

    @Override
    protected void onHandleIntent(Intent intent) {


        try {

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is acceptable here because onHandleIntent runs
            // off the main thread.
            token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token received");
            // Saving the token on the third party servers
            if (!Config.manualPushMSGs) // Only send registration to server if we want automatic push messages
                sendRegistrationToServer();

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }
    /**
     * Null until a token request has succeeded; sendRegistrationToServer returns early while it is
     * null or empty.
     */
    public String token;


    public void sendRegistrationToServer() {
        if (token == null) return;
        if (token.equals("")) return;

        // Token created, now we can send it out
        BluetoothAdapter myDevice = BluetoothAdapter.getDefaultAdapter();
        String username = "Example User";
        String userpass = "";
        String app_id = "";

        // getDefaultAdapter returns null on devices without Bluetooth; the resulting exception is
        // caught, so "Example User" remains the name.
        try {
            username = myDevice.getName();
        } catch (Exception e) { }

        // Stored login credentials, when present, replace the device name and empty password.
        if (!Settings.getString("login_username").equalsIgnoreCase("")) {
            username = Settings.getString("login_username");
            userpass = Settings.getString("login_password");
        }

        // Build the app id from the project url:
        // <company>.<project id>.<segment after the project folder>
        String url_parts[];
        url_parts = Config.updateURL.split("/");

        int index = Arrays.asList(url_parts).indexOf("projects");
        if (index != -1) {
            if (url_parts.length > (index+2)) {
                String name_part[] = url_parts[index+1].split("-");
                // At least six dash parts are needed: the last five form the project id and the
                // rest the company. Otherwise app_id stays empty.
                if (name_part.length >= 6) {
                    StringBuilder company_name = new StringBuilder();
                    int i;
                    for (i=0;i < (name_part.length-5); i++) {
                        if (i == 0) company_name.append(name_part[i]);
                        else company_name.append("-" + name_part[i]);
                    }

                    String project_id = name_part[name_part.length-5] + "-" +
                            name_part[name_part.length-4] + "-" +
                            name_part[name_part.length-3] + "-" +
                            name_part[name_part.length-2] + "-" +
                            name_part[name_part.length-1];

                    app_id = company_name.toString();
                    app_id += ".";
                    app_id += project_id;
                    app_id += ".";
                    app_id += url_parts[index + 2];
                }
            }
        }

        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(Config.pushServerURL);
        httppost.setHeader("User-Agent", Config.HTTP_USER_AGENT);
        httppost.setHeader("Content-Type", "application/json");

        JSONObject json = new JSONObject();
        try {
            json.put("type", "android");
            json.put("user", username);
            json.put("password", userpass);
            json.put("token", token);
            json.put("appid", app_id);
            StringEntity se = new StringEntity(json.toString());
            httppost.setEntity(se);
            // The call is synchronous and the response is not read; any exception in building or
            // sending the request is swallowed.
            httpclient.execute(httppost);


        } catch (Exception e) {

        }
    }

}
