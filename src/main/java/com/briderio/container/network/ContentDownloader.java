/*
 * Makes short HTTP requests with HttpURLConnection and returns each answer body as trimmed UTF-8
 * text. One method posts the stored login as a form and the other is a plain GET; both share the
 * same connection setup and reading.
 */
package com.briderio.container.network;

import com.briderio.container.Config;
import com.briderio.container.storage.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

/**
 * Fetches short answers (timestamps, file lists, versions) from the update and APK servers as
 * text. Errors are thrown to the caller.
 */
public class ContentDownloader {

    /**
     * POSTs the stored login (login_username, login_password) to url and returns the answer.
     */
    public String getStringFromURLSH(String url) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Both values are URL encoded, so a username "a b&c" is sent as username=a+b%26c.
        String body = "username=" + URLEncoder.encode(Settings.getString("login_username"), "UTF-8")
                + "&password=" + URLEncoder.encode(Settings.getString("login_password"), "UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    /**
     * GETs url and returns the answer.
     */
    public String getStringFromURLSHGET(String url) throws IOException {
        HttpURLConnection connection = open(url);
        connection.setRequestMethod("GET");
        return read(connection);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", Config.HTTP_USER_AGENT);
        // Ten seconds each for connecting and for reading, so a stalled server ends in an
        // exception.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private String read(HttpURLConnection connection) throws IOException {
        // A status of 400 or more makes getInputStream throw, so only successful answers are
        // returned; the finally block closes the stream and the connection either way.
        InputStream in = connection.getInputStream();
        try {
            return IOUtils.toString(in, "UTF-8").trim();
        } finally {
            in.close();
            connection.disconnect();
        }
    }
}
