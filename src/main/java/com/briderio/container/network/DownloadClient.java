/*
 * Builds and sends one request with Apache HttpClient. Form data turns it into a URL-encoded POST;
 * otherwise the method given through setMethod is used, or a GET. Every request carries the user
 * agent and, when one is stored, a Bearer token. send returns the status and body of any answer
 * and null when the request fails, while download writes the body of a 2xx answer to a file and
 * reports success as a boolean. Each call uses a fresh client that is shut down afterwards.
 */
package com.briderio.container.network;

import com.briderio.container.Config;
import com.briderio.container.storage.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * One request to the v2 update API. It carries the JWT kept in Settings "authToken"; with form
 * data it is a form POST, otherwise a GET unless another method is set.
 */
public class DownloadClient {

    private String url;
    private HttpRequestBase method;
    private HashMap<String, Object> formData;

    public DownloadClient(String url) {
        this.url = url;
    }

    public void addFormData(HashMap<String, Object> data) {
        formData = data;
    }

    public DownloadClient setMethod(HttpRequestBase method) {
        this.method = method;
        return this;
    }

    /**
     * Form data takes precedence over setMethod; the URI and headers are set on every build, so a
     * method object given through setMethod is reused across sends.
     */
    private HttpRequestBase request() throws Exception {
        HttpRequestBase request = method;
        if (formData != null) {
            HttpPost post = new HttpPost();
            List<NameValuePair> fields = new LinkedList<>();
            for (Map.Entry<String, Object> entry : formData.entrySet()) {
                // Values become text through String.valueOf, so 3 becomes "3" and a null value
                // becomes "null".
                fields.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            post.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
            request = post;
        } else if (request == null) {
            request = new HttpGet();
        }
        request.setURI(new URI(url));
        request.setHeader("User-Agent", Config.HTTP_USER_AGENT);
        String token = Settings.getString("authToken");
        // An empty token, as left by logout, means no Authorization header is sent.
        if (!token.equals("")) {
            request.setHeader("Authorization", "Bearer " + token);
        }
        return request;
    }

    /**
     * @return the answer, or null when the server could not be reached
     */
    public DownloadReturn send() {
        // Any exception, including a bad URL while the request is built, yields null, which
        // callers must tell apart from an error status.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request());
            DownloadReturn r = new DownloadReturn();
            r.status = response.getStatusLine().getStatusCode();
            r.body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
            return r;
        } catch (Exception e) {
            return null;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Saves the answer to path.
     * @return true when the server answered with success and the file was written
     */
    public boolean download(String path) {
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request());
            // Integer division keeps only the hundreds, so 200 to 299 pass, and 304 or 404 return
            // false before any file is created.
            if (response.getStatusLine().getStatusCode() / 100 != 2 || response.getEntity() == null) {
                return false;
            }
            OutputStream out = new FileOutputStream(new File(path));
            response.getEntity().writeTo(out);
            out.close();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    public static class DownloadReturn {
        public int status;
        public String body;

        public boolean isOK() {
            // 204 / 100 is 2, so every 2xx code counts as OK.
            return status / 100 == 2;
        }

        public boolean isForbidden() {
            return status == 401 || status == 403;
        }
    }
}
