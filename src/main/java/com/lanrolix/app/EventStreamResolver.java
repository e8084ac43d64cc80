package com.lanrolix.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an event-player embed page into the manifest it plays: the page is fetched with the
 * embed URL as referer and the first .m3u8 address in it (absolute, or relative to the page) is
 * the answer. Callbacks arrive on the main thread, never after cancel() or once the activity is
 * finishing.
 */
public class EventStreamResolver {

    public interface Callback {
        void onResolved(String manifestUrl);
        void onFailed();
    }

    private static final Pattern MANIFEST =
            Pattern.compile("((?:https?:)?//[^\"'\\s<>]+|[\\w./-]+)\\.m3u8[^\"'\\s<>]*");

    private final Activity activity;
    private final Callback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    public EventStreamResolver(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /** A page that embeds a player: an http(s) address whose path names an embed or player page. */
    public static boolean isEventPlayerUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://") || isDirectStreamUrl(u)) return false;
        String path = u.replaceFirst("^https?://[^/]*", "");
        return path.contains("embed") || path.contains("player") || path.contains(".htm") || path.contains(".php");
    }

    /** An address the player opens as is (HLS, DASH or a progressive file). */
    public static boolean isDirectStreamUrl(String url) {
        if (url == null) return false;
        String u = url.trim().toLowerCase(Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return false;
        String path = u.split("[?#]", 2)[0];
        return path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4") || path.endsWith(".ts");
    }

    public void start(final String embedUrl) {
        new Thread(new Runnable() {
            @Override public void run() {
                final String found = resolve(embedUrl);
                main.post(new Runnable() {
                    @Override public void run() {
                        if (cancelled || activity.isFinishing()) return;
                        if (found != null) callback.onResolved(found); else callback.onFailed();
                    }
                });
            }
        }, "event-resolver").start();
    }

    public void cancel() {
        cancelled = true;
    }

    /** Blocking: the manifest address found in the page, or null. */
    static String resolve(String embedUrl) {
        try {
            String page = fetch(embedUrl, embedUrl);
            if (page == null) return null;
            Matcher m = MANIFEST.matcher(page.replace("\\/", "/"));
            if (!m.find()) return null;
            return new URL(new URL(embedUrl), m.group()).toString();
        } catch (Throwable t) {
            return null;
        }
    }

    static String fetch(String url, String referer) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            if (referer != null) c.setRequestProperty("Referer", referer);
            if (c.getResponseCode() / 100 != 2) return null;
            InputStream is = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0 && out.size() < 512 * 1024) out.write(buf, 0, n);
            is.close();
            return out.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
