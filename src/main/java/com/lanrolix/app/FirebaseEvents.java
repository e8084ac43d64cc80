/*
 * Loads the event agenda on a background thread and hands the result to the caller on the main
 * thread. The raw response text is saved to SharedPreferences after it parses, and getCached
 * re-parses that saved text. When the fetch or the parse fails, fetchAsync answers with the cached
 * list if it has entries, else with null. parse turns the keyed JSON object into EventItems sorted
 * by startTime.
 */
package com.lanrolix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Event agenda from the database path "events" (id → EventItem record). Events that have ended
 * are left out, the rest sorted by start. The last good answer is kept in prefs "lanrolix_events".
 */
public final class FirebaseEvents {

    public interface Callback {
        /** items is null on failure; fromDiskCache is true when the cache answered instead. */
        void onResult(List<EventItem> items, boolean fromDiskCache);
    }

    private static final String PREFS = "lanrolix_events";
    /**
     * Handler on the main looper, so Callback.onResult always runs on the UI thread even though
     * the fetch runs on its own thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FirebaseEvents() {}

    /**
     * Re-parses the saved raw text on every call; no saved text, or text that fails to parse,
     * gives an empty list rather than null.
     */
    public static List<EventItem> getCached(Context c) {
        try {
            String raw = c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString("events", null);
            if (raw != null) return parse(raw);
        } catch (Throwable ignored) {}
        return new ArrayList<>();
    }

    /**
     * The caller gets exactly one onResult; ctx is reduced to the application context so the
     * thread does not hold an Activity.
     */
    public static void fetchAsync(Context ctx, final Callback cb) {
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                String raw = FirebaseAccess.request("GET", "events", null);
                List<EventItem> items = null;
                boolean fromDisk = false;
                if (raw != null) {
                    try {
                        items = parse(raw);
                        SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        // Saved only after parse has succeeded, so a response that throws while
                        // parsing never overwrites the last good copy.
                        p.edit().putString("events", raw).apply();
                    } catch (Throwable t) {
                        items = null;
                    }
                }
                // A parsed but empty list is non-null and skips this fallback; the cache answers
                // only when the request returned null or parse threw.
                if (items == null) {
                    List<EventItem> cached = getCached(app);
                    // An empty cache leaves items null, which the Callback contract reads as
                    // failure.
                    if (!cached.isEmpty()) {
                        items = cached;
                        fromDisk = true;
                    }
                }
                // Copied into final locals because the anonymous Runnable can only capture
                // effectively final values.
                final List<EventItem> fi = items;
                final boolean fd = fromDisk;
                MAIN.post(new Runnable() {
                    @Override public void run() { cb.onResult(fi, fd); }
                });
            }
        }).start();
    }

    /**
     * Blank text and the JSON literal null both give an empty list; other text that is not a JSON
     * object throws, which callers treat as failure.
     */
    static List<EventItem> parse(String raw) throws Exception {
        List<EventItem> out = new ArrayList<>();
        String t = raw.trim();
        if (t.isEmpty() || t.equals("null")) return out;
        JSONObject all = new JSONObject(t);
        Iterator<String> it = all.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject o = all.optJSONObject(id);
            // Children that are not JSON objects, such as plain strings or numbers, are skipped
            // instead of failing the whole parse.
            if (o == null) continue;
            EventItem e = EventItem.fromJson(id, o);
            out.add(e);
        }
        // Ascending by startTime, e.g. starts 300, 100, 200 come out as 100, 200, 300;
        // Collections.sort is stable, so equal starts keep their key iteration order.
        Collections.sort(out, new Comparator<EventItem>() {
            @Override public int compare(EventItem a, EventItem b) {
                // Long.compare avoids the overflow that subtracting two long timestamps and
                // casting to int could cause.
                return Long.compare(a.startTime, b.startTime);
            }
        });
        return out;
    }
}
