package com.lanrolix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Realtime Database over REST. Paths are relative ("pairCodes/123456"); the base URL is the
 * string resource database_url and {@link FirebaseAuth#authSuffix()} is appended after ".json".
 * The async calls run on a worker thread and answer on the main thread.
 */
public final class FirebaseAccess {

    /** body is null on a network error, "null" when the node does not exist, JSON otherwise. */
    public interface StringCallback { void onResult(String body); }

    public interface BoolCallback { void onResult(boolean ok); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FirebaseAccess() {}

    /** The application context, taken from the running process so that static callers need none. */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Base URL of the database, without a trailing slash. */
    static String baseUrl() {
        Context c = appContext();
        String url = c != null ? c.getString(R.string.database_url) : "";
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Full REST URL for a database path. */
    static String urlFor(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/")) p = p.substring(1);
        if (p.endsWith(".json")) p = p.substring(0, p.length() - 5);
        String auth = FirebaseAuth.authSuffix();
        return baseUrl() + "/" + p + ".json" + (auth == null ? "" : auth);
    }

    /** Blocking request; returns the body of a 2xx answer, or null. */
    public static String request(String method, String path, String body) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlFor(path)).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) return null;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static void getAsync(final String path, final StringCallback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final String body = request("GET", path, null);
                MAIN.post(new Runnable() {
                    @Override public void run() { cb.onResult(body); }
                });
            }
        }).start();
    }

    public static void putAsync(final String path, final String json, final BoolCallback cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean ok = request("PUT", path, json) != null;
                if (cb == null) return;
                MAIN.post(new Runnable() {
                    @Override public void run() { cb.onResult(ok); }
                });
            }
        }).start();
    }
}
