/*
 * Stand-in for the app's Realtime-Database-style server and its content sites, for running the
 * app on this machine. GET, PUT, PATCH, POST and DELETE on /<path>.json read and change a JSON
 * tree loaded from the file it is started with (changes are written back to that file); any other
 * path is served from stubs/dbserver/www (test streams and embed pages).
 *
 *   cp stubs/dbserver/seed.json target/db.json
 *   mvn -q exec:java -Dexec.mainClass=dbserver.LocalDbServer -Dexec.classpathScope=test \
 *       -Dexec.args="target/db.json 8089"
 */
package dbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.UUID;

/**
 * The whole JSON tree is kept in memory under the instance lock, and the whole data file is
 * rewritten after each change. The Firebase Realtime Database stores no empty objects, but here a
 * written {}, or a node whose last child was deleted, stays in the tree, so a GET returns {}
 * rather than null.
 */
public final class LocalDbServer implements HttpHandler {

    private final File dataFile;
    private final File www;
    private Object root;
    private HttpServer server;

    public LocalDbServer(File dataFile, File www) throws IOException {
        this.dataFile = dataFile;
        this.www = www;
        String text = new String(Files.readAllBytes(dataFile.toPath()), "UTF-8");
        try { root = new JSONTokener(text).nextValue(); } catch (Exception e) { throw new IOException(e); }
    }

    public static void main(String[] args) throws Exception {
        LocalDbServer s = new LocalDbServer(new File(args.length > 0 ? args[0] : "target/db.json"),
                new File("stubs/dbserver/www"));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8089);
        System.out.println("Local database on http://127.0.0.1:" + s.port());
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The value at a slash-separated path, or null. */
    public synchronized Object get(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (node instanceof JSONObject) node = ((JSONObject) node).opt(key);
            else if (node instanceof JSONArray && key.matches("\\d+")) node = ((JSONArray) node).opt(Integer.parseInt(key));
            else return null;
        }
        return node;
    }

    private static String[] keys(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    private synchronized void set(String path, Object value) throws Exception {
        String[] k = keys(path);
        if (k.length == 0) { root = value == null ? new JSONObject() : value; return; }
        if (!(root instanceof JSONObject)) root = new JSONObject();
        JSONObject node = (JSONObject) root;
        for (int i = 0; i < k.length - 1; i++) {
            Object child = node.opt(k[i]);
            if (child instanceof JSONArray) child = toObject((JSONArray) child);
            if (!(child instanceof JSONObject)) child = new JSONObject();
            node.put(k[i], child);
            node = (JSONObject) child;
        }
        if (value == null) node.remove(k[k.length - 1]); else node.put(k[k.length - 1], value);
    }

    private static JSONObject toObject(JSONArray a) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < a.length(); i++) if (!a.isNull(i)) o.put(String.valueOf(i), a.get(i));
        return o;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Only the path is read: query parameters such as auth, orderBy or shallow are
            // ignored. So no security rule is checked and nothing is filtered, unlike the Firebase
            // Realtime Database REST API.
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            if (!path.endsWith(".json")) { serveFile(ex, path); return; }
            path = path.substring(0, path.length() - 5);
            String method = ex.getRequestMethod();
            String body = read(ex.getRequestBody());
            Object value = body.trim().isEmpty() ? null : new JSONTokener(body).nextValue();
            if (value == JSONObject.NULL) value = null;
            String answer;
            synchronized (this) {
                if ("GET".equals(method)) {
                    Object v = get(path);
                    answer = v == null ? "null" : (v instanceof String ? JSONObject.quote((String) v) : v.toString());
                } else if ("PUT".equals(method)) {
                    set(path, value);
                    answer = value == null ? "null" : body;
                } else if ("PATCH".equals(method) && value instanceof JSONObject) {
                    JSONObject o = (JSONObject) value;
                    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                        String k = it.next();
                        set(path + "/" + k, o.isNull(k) ? null : o.get(k));
                    }
                    answer = body;
                } else if ("POST".equals(method)) {
                    // The key is a dash followed by 19 random hex characters. Real Firebase push
                    // keys begin with a timestamp, so they sort by creation time; these keys do
                    // not.
                    String name = "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 19);
                    set(path + "/" + name, value);
                    answer = new JSONObject().put("name", name).toString();
                } else if ("DELETE".equals(method)) {
                    set(path, null);
                    answer = "null";
                } else {
                    send(ex, 400, "application/json", "{\"error\":\"bad request\"}".getBytes("UTF-8"));
                    return;
                }
                if (!"GET".equals(method)) Files.write(dataFile.toPath(), root.toString().getBytes("UTF-8"));
            }
            send(ex, 200, "application/json; charset=utf-8", answer.getBytes("UTF-8"));
        } catch (Exception e) {
            send(ex, 400, "application/json", ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes("UTF-8"));
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        File f = new File(www, path).getCanonicalFile();
        if (!f.getPath().startsWith(www.getCanonicalPath()) || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(f.toPath()));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }
}
