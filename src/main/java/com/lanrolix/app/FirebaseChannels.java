/*
 * fetchAsync GETs channels, then categoryOrder and contadores, on a worker thread and posts one
 * result to the main thread. The online path is taken only when the channels answer arrives and
 * every later step succeeds. On that path the raw answers are written to prefs, and a missing
 * order or counts answer falls back to its cached copy. Otherwise all three come from the cache
 * through the getCached methods, which return empty collections rather than null.
 * normalizeCategory and categoryOrderIndex match category names against the server order
 * regardless of case and accents.
 */
package com.lanrolix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Channel feed from the database: "channels" (id → name, logo, url, category, createdAt, order),
 * "categoryOrder" (array of category names) and "contadores" (id → play count). The last good
 * answer is kept in prefs "lanrolix_channels" and served when the server can't be reached.
 */
public final class FirebaseChannels {

    public interface Callback {
        /** fromConnection is true when the server could not be reached and the cache was used. */
        void onResult(List<RemoteChannel> channels, List<String> categoryOrder,
                      Map<String, Long> contadores, boolean fromConnection);
    }

    private static final String PREFS = "lanrolix_channels";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FirebaseChannels() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static List<RemoteChannel> getCached(Context c) {
        try {
            String raw = prefs(c).getString("channels", null);
            // An unreadable cached value makes parsing throw, which is caught here, so the result
            // is an empty list.
            if (raw != null) return parseChannels(raw);
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    public static Map<String, Long> getCachedViewCounts(Context c) {
        try {
            String raw = prefs(c).getString("contadores", null);
            if (raw != null) return parseCounts(raw);
        } catch (Throwable ignored) {}
        return new HashMap<>();
    }

    public static List<String> getCachedCategoryOrder(Context c) {
        try {
            String raw = prefs(c).getString("categoryOrder", null);
            if (raw != null) return parseOrder(raw);
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    public static void fetchAsync(Context ctx, final Callback cb) {
        // The worker keeps only the application context, not the caller's.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String channels = FirebaseAccess.request("GET", "channels", null);
                List<RemoteChannel> list = null;
                List<String> order = null;
                Map<String, Long> counts = null;
                // Stays true unless every step through apply succeeds. If parsing order or counts
                // throws, nothing is written and all three come from the cache.
                boolean offline = true;
                if (channels != null) {
                    try {
                        list = parseChannels(channels);
                        String o = FirebaseAccess.request("GET", "categoryOrder", null);
                        String k = FirebaseAccess.request("GET", "contadores", null);
                        order = o == null ? getCachedCategoryOrder(app) : parseOrder(o);
                        counts = k == null ? getCachedViewCounts(app) : parseCounts(k);
                        // The raw answers are cached unparsed, so the getCached methods parse them
                        // again on each read.
                        SharedPreferences.Editor ed = prefs(app).edit().putString("channels", channels);
                        if (o != null) ed.putString("categoryOrder", o);
                        if (k != null) ed.putString("contadores", k);
                        ed.apply();
                        offline = false;
                    } catch (Throwable ignored) {}
                }
                // Offline results can be empty collections when nothing was ever cached.
                if (offline) {
                    list = getCached(app);
                    order = getCachedCategoryOrder(app);
                    counts = getCachedViewCounts(app);
                }
                final List<RemoteChannel> fl = list;
                final List<String> fo = order;
                final Map<String, Long> fc = counts;
                final boolean off = offline;
                MAIN.post(new Runnable() {
                    // cb is invoked unconditionally on the main thread, so callers must pass one.
                    @Override public void run() { cb.onResult(fl, fo, fc, off); }
                });
            }
        }).start();
    }

    /** Adds one play to contadores/<id>. */
    public static void recordViewAsync(Context c, final String channelId) {
        // A null or empty id returns without starting a thread.
        if (channelId == null || channelId.isEmpty()) return;
        new Thread(new Runnable() {
            @Override public void run() {
                String path = "contadores/" + channelId;
                String now = FirebaseAccess.request("GET", path, null);
                // A failed read skips the write. A missing node answers "null", which fails to
                // parse, leaves n at 0 and writes 1. A stored "41" becomes "42".
                if (now == null) return;
                long n = 0;
                try { n = Long.parseLong(now.trim()); } catch (NumberFormatException ignored) {}
                FirebaseAccess.request("PUT", path, String.valueOf(n + 1));
            }
        }).start();
    }

    /** Category key: trimmed, lower case, accents folded. */
    public static String normalizeCategory(String raw) {
        if (raw == null) return "";
        String s = Normalizer.normalize(raw.trim().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        // NFD splits an accented letter into base plus mark, and the marks are removed: "
        // Películas" becomes "películas", then "peliculas".
        return s.replaceAll("\\p{M}+", "");
    }

    /** Position of a category key in the server's order; unknown keys sort last. */
    public static int categoryOrderIndex(String key, List<String> order) {
        if (order != null) {
            for (int i = 0; i < order.size(); i++) {
                // Both sides are normalized for each comparison. With duplicate names, the first
                // match wins.
                if (normalizeCategory(order.get(i)).equals(normalizeCategory(key))) return i;
            }
        }
        // Unknown keys, and every key when order is null, get Integer.MAX_VALUE so they sort after
        // all known categories.
        return Integer.MAX_VALUE;
    }

    static List<RemoteChannel> parseChannels(String raw) throws Exception {
        List<RemoteChannel> out = new ArrayList<>();
        String t = raw.trim();
        // "null" is what the REST API answers for a missing node, so it gives an empty list.
        if (t.isEmpty() || t.equals("null")) return out;
        JSONObject all = new JSONObject(t);
        Iterator<String> it = all.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject o = all.optJSONObject(id);
            // Entries that are not objects, and channels without a url, are left out.
            if (o == null) continue;
            String url = o.optString("url", "");
            if (url.trim().isEmpty()) continue;
            out.add(new RemoteChannel(id, o.optString("name", ""), o.optString("logo", ""), url,
                    o.optString("category", ""), o.optLong("createdAt", 0L), o.optLong("order", -1L)));
        }
        // Ordered channels first by their order, then the rest by date of creation.
        Collections.sort(out, new Comparator<RemoteChannel>() {
            @Override public int compare(RemoteChannel a, RemoteChannel b) {
                // A channel with an order sorts before any without one. Orders 2 and 5 sort 2
                // first. Equal orders, and channels without an order, fall back to createdAt,
                // oldest first. Collections.sort is stable, so full ties keep the key iteration
                // order.
                if (a.hasOrder() != b.hasOrder()) return a.hasOrder() ? -1 : 1;
                if (a.hasOrder() && a.order != b.order) return Long.compare(a.order, b.order);
                return Long.compare(a.createdAt, b.createdAt);
            }
        });
        return out;
    }

    static List<String> parseOrder(String raw) throws Exception {
        List<String> out = new ArrayList<>();
        String t = raw.trim();
        if (t.isEmpty() || t.equals("null")) return out;
        JSONArray a = new JSONArray(t);
        for (int i = 0; i < a.length(); i++) {
            // Names are trimmed and blank entries dropped, so indexes can shift from the server
            // array's.
            String s = a.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static Map<String, Long> parseCounts(String raw) throws Exception {
        Map<String, Long> out = new HashMap<>();
        String t = raw.trim();
        if (t.isEmpty() || t.equals("null")) return out;
        JSONObject o = new JSONObject(t);
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            String k = it.next();
            // A value that is not numeric is stored as 0.
            out.put(k, o.optLong(k, 0L));
        }
        return out;
    }
}
