package com.briderio.container.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the content update server
 * (legacy update.php and the v2 REST API with JWT logins), the APK server and the push server.
 * It serves a content folder that holds initContent/, updaterContent/ and apk/; MD5s, sizes,
 * checksum and timestamp (the newest file's time, in seconds) come from the real files. A project
 * with users needs a login. Paths may hold "//" and any prefix (the project's path).
 */
public class UpdateServer {
    public final File content;
    /** User name to password; with none, no login is needed. */
    public final Map<String, String> users = new HashMap<>();
    /** Version code of the APKs in apk/. */
    public int apkVersionCode;
    /** "METHOD path?query" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new LinkedList<String>());
    /** Bodies posted to the push server's subscribe. */
    public final List<String> subscriptions = Collections.synchronizedList(new LinkedList<String>());

    private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
    private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    public UpdateServer(File content) {
        this.content = content;
    }

    /**
     * Serves on localhost; port 0 takes a free one.
     * @return the port
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.endsWith("/subscribe")) {
            subscriptions.add(body);
            System.out.println("Push subscription: " + body);
            send(exchange, 200, "");
            return;
        }
        Map<String, String> params = parse(query);
        params.putAll(parse(body));

        if (path.contains("/files/")) {
            sendFile(exchange, new File(content, path.substring(path.indexOf("/files/") + 7)));
        } else if (path.endsWith("/update.php")) {
            legacy(exchange, params);
        } else if (path.endsWith("/version.php")) {
            send(exchange, 200, String.valueOf(apkVersionCode));
        } else if (path.endsWith("/api/auth/login")) {
            String user = params.getOrDefault("email", "");
            if (users.isEmpty() || (!user.equals("") && params.getOrDefault("password", "").equals(users.get(user)))) {
                String jwt = jwt(user);
                sessions.add(jwt);
                send(exchange, 200, "{\"jwt\":\"" + jwt + "\"}");
            } else {
                send(exchange, 403, "");
            }
        } else if (path.endsWith("/api/auth/endSession")) {
            sessions.remove(token(exchange));
            send(exchange, 200, null);
        } else if (path.contains("/api/v2/snapshots/")) {
            if (!sessions.contains(token(exchange))) {
                send(exchange, 403, "");
            } else if (path.endsWith("/latest/timestamp")) {
                send(exchange, 200, String.valueOf(timestamp()));
            } else if (path.endsWith("/latest/checksum")) {
                send(exchange, 200, checksum());
            } else if (path.endsWith("/latest/config")) {
                send(exchange, 200, config(base).toString());
            } else if (path.endsWith("/latest")) {
                send(exchange, 200, snapshot(base).toString());
            } else {
                send(exchange, 404, "");
            }
        } else if (path.startsWith("/apk/")) {
            sendFile(exchange, new File(content, path.substring(1)));
        } else {
            send(exchange, 404, "");
        }
    }

    // ---------------------
    // Legacy protocol
    // ---------------------
    private void legacy(HttpExchange exchange, Map<String, String> params) throws Exception {
        boolean loggedIn = users.isEmpty() || params.getOrDefault("password", "").equals(users.get(params.get("username")));
        if (params.containsKey("getTimestamp")) {
            if (users.isEmpty()) {
                send(exchange, 200, String.valueOf(timestamp()));
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("loginNeeded", true);
                answer.addProperty("contentInUpdate", false);
                answer.addProperty("timestamp", loggedIn ? timestamp() : params.getOrDefault("username", "").equals("") ? 0 : -1);
                send(exchange, 200, answer.toString());
            }
        } else if (!loggedIn) {
            send(exchange, 403, "");
        } else {
            JsonObject answer = new JsonObject();
            for (String folder : new String[]{"initContent", "updaterContent"}) {
                JsonObject list = new JsonObject();
                for (Map.Entry<String, File> file : files(folder).entrySet()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("md5", md5(file.getValue()));
                    entry.addProperty("fileSize", file.getValue().length());
                    entry.addProperty("requestURI", "files/" + folder + "/" + file.getKey());
                    // the app keeps the updater's files under "/name"
                    list.add(folder.equals("updaterContent") ? "/" + file.getKey() : file.getKey(), entry);
                }
                answer.add(folder, list);
            }
            send(exchange, 200, answer.toString());
        }
    }

    // ---------------------
    // v2 protocol
    // ---------------------
    private JsonObject config(String base) throws Exception {
        JsonObject config = new JsonObject();
        config.addProperty("userManagement", !users.isEmpty());
        JsonArray libraries = new JsonArray();
        String[][] known = {{"2vizcon-client-html", "initContent/client/htdocs/briderio.js"}, {"update-screen", "updaterContent/index.html"}};
        for (String[] library : known) {
            File file = new File(content, library[1]);
            if (file.isFile()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", library[0]);
                entry.addProperty("version", md5(file));
                entry.addProperty("url", base + "/files/" + library[1]);
                libraries.add(entry);
            }
        }
        config.add("libraries", libraries);
        return config;
    }

    private JsonObject snapshot(String base) throws Exception {
        JsonObject snapshot = new JsonObject();
        snapshot.add("config", config(base));
        JsonArray load = new JsonArray();
        JsonObject attachments = new JsonObject();
        for (Map.Entry<String, File> file : files("initContent").entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("url", base + "/files/initContent/" + file.getKey());
            entry.addProperty("checksum", md5(file.getValue()));
            entry.addProperty("size", file.getValue().length());
            attachments.add(file.getKey(), entry);
            if (file.getKey().startsWith("client/htdocs/") && file.getKey().endsWith(".js")) {
                load.add(file.getKey().substring("client/htdocs/".length()));
            }
        }
        snapshot.add("loadjs", load);
        snapshot.add("fileAttachments", attachments);
        return snapshot;
    }

    private String checksum() throws Exception {
        StringBuilder all = new StringBuilder();
        for (String folder : new String[]{"initContent", "updaterContent"}) {
            for (Map.Entry<String, File> file : files(folder).entrySet()) {
                all.append(folder).append('/').append(file.getKey()).append(':').append(md5(file.getValue())).append('\n');
            }
        }
        return hex(MessageDigest.getInstance("MD5").digest(all.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private String jwt(String user) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String body = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(new Gson().toJson(Collections.singletonMap("sub", user + "#" + UUID.randomUUID())).getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return body + "." + encoder.encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }

    private static String token(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header == null ? "" : header.replaceFirst("Bearer ", "");
    }

    // ---------------------
    // Files
    // ---------------------
    /** The files under content/folder by their path relative to it. */
    private TreeMap<String, File> files(String folder) {
        TreeMap<String, File> files = new TreeMap<>();
        collect(new File(content, folder), "", files);
        return files;
    }

    private static void collect(File dir, String prefix, TreeMap<String, File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", files);
            } else {
                files.put(prefix + child.getName(), child);
            }
        }
    }

    /** The newest file's modification time, in seconds. */
    public long timestamp() {
        long newest = 0;
        for (String folder : new String[]{"initContent", "updaterContent"}) {
            for (File file : files(folder).values()) {
                newest = Math.max(newest, file.lastModified() / 1000);
            }
        }
        return newest;
    }

    private static String md5(File file) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---------------------
    // HTTP
    // ---------------------
    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.getCanonicalPath().startsWith(content.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    protected static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        boolean empty = bytes.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Form or query fields. */
    private static Map<String, String> parse(String text) throws Exception {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.equals("")) {
            return fields;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    /**
     * Runs the stand-in on its own: &lt;content folder&gt; [port] [user:password ...]; the APK
     * version code from -Dapk.versionCode.
     */
    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(new File(args[0]));
        for (int i = 2; i < args.length; i++) {
            String[] login = args[i].split(":", 2);
            server.users.put(login[0], login[1]);
        }
        server.apkVersionCode = Integer.getInteger("apk.versionCode", 0);
        int port = server.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Update server on http://127.0.0.1:" + port + "/ serving " + server.content.getAbsolutePath());
    }
}
