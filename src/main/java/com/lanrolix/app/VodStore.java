/*
 * Keeps three JSON-array lists in one SharedPreferences file: resume points per title, season and
 * episode, a saved list of titles, and recent search strings, plus the last language code. Each
 * list write reads the whole list, builds a new one and replaces the stored string, with new
 * entries placed at the front. Titles are serialised field by field through titleJson and
 * titleFrom, and matched with sameTitle, which also accepts entries whose key differs but whose
 * type and tmdbId, or normalised title and year, agree. Read errors give empty lists and write
 * errors are dropped.
 */
package com.lanrolix.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persistencia local de películas/series: continuar viendo, mi lista y búsquedas. */
public final class VodStore {

    private static final String PREFS = "lanrolix_vod";
    private static final String KEY_CONTINUE = "continue";
    private static final String KEY_MYLIST = "mylist";
    private static final String KEY_RECENT = "recent_searches";
    /**
     * Caps: 20 resume entries and 8 recent searches; entries past the cap are dropped on the next
     * write.
     */
    private static final int MAX_CONTINUE = 20;
    private static final int MAX_RECENT = 8;

    private VodStore() {}

    // ------------------------------------------------------------------ modelos

    public static class ContinueItem {
        public VodSource.Title title;
        public int season;
        public int episode;
        public long positionMs;
        public long durationMs;
        public long updatedAt;

        /** 0..1 */
        public float progress() {
            // An unknown duration gives 0; for example 30 min watched of 120 min gives 0.25, and
            // positions past the end clamp to 1.
            if (durationMs <= 0) return 0f;
            float p = (float) positionMs / (float) durationMs;
            if (p < 0) return 0f;
            if (p > 1) return 1f;
            return p;
        }
    }

    // ------------------------------------------------------------------ idioma

    /** Último código de idioma guardado ("" si ninguno). */
    public static String lastLanguage(Context ctx) {
        return prefs(ctx).getString("last_lang", "");
    }

    public static void setLastLanguage(Context ctx, String code) {
        // Null or empty codes are ignored, so an earlier language is never cleared here.
        if (code == null || code.isEmpty()) return;
        prefs(ctx).edit().putString("last_lang", code).apply();
    }

    // ------------------------------------------------------------------ comparación
    // Se compara por key() exacta y, de respaldo, con el mismo tipo: por TMDB id
    // y luego por título normalizado + (año).

    static boolean sameTitle(VodSource.Title a, VodSource.Title b) {
        if (a == null || b == null) return false;
        if (a.key().equals(b.key())) return true;
        if (!a.type.equals(b.type)) return false;
        // An empty tmdbId on a never matches, even against another empty one.
        if (!a.tmdbId.isEmpty() && a.tmdbId.equals(b.tmdbId)) return true;
        String na = norm(a.title);
        String nb = norm(b.title);
        // Both normalised titles must be non-empty and equal; the year only has to agree when both
        // sides have one, so "Amélie" (2001) matches "amelie" with no year.
        if (na.isEmpty() || !na.equals(nb)) return false;
        return a.year.isEmpty() || b.year.isEmpty() || a.year.equals(b.year);
    }

    static String norm(String s) {
        if (s == null) return "";
        // NFD splits accents into separate marks that \p{M} removes, so "Canción" becomes
        // "cancion".
        String x = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase();
        // Runs of anything but a-z0-9 become one space, so "Spider-Man: Home" and "spider man
        // home" normalise alike.
        return x.replaceAll("[^a-z0-9]+", " ").trim();
    }

    // ------------------------------------------------------------------ core

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Writes each Title field that titleFrom reads back; a field added to one must be added to the
     * other.
     */
    private static JSONObject titleJson(VodSource.Title t) throws Exception {
        JSONObject o = new JSONObject();
        o.put("slug", t.slug);
        o.put("title", t.title);
        o.put("year", t.year);
        o.put("rating", t.rating);
        o.put("poster", t.poster);
        o.put("type", t.type);
        o.put("source", t.source);
        o.put("tmdbId", t.tmdbId);
        return o;
    }

    static VodSource.Title titleFrom(JSONObject o) {
        VodSource.Title t = new VodSource.Title();
        t.slug = o.optString("slug", "");
        t.title = o.optString("title", "");
        t.year = o.optString("year", "");
        t.rating = o.optString("rating", "");
        t.poster = o.optString("poster", "");
        // Missing type or source fall back to fixed defaults instead of empty strings.
        t.type = o.optString("type", "movie");
        t.source = o.optString("source", "serieskao");
        t.tmdbId = o.optString("tmdbId", "");
        return t;
    }

    // ------------------------------------------------------------------ continuar viendo

    public static List<ContinueItem> continueWatching(Context ctx) {
        List<ContinueItem> out = new ArrayList<>();
        try {
            // A missing key reads as "[]"; a corrupt string throws here, and an entry without a
            // title object throws mid-loop, so the result keeps only entries read before the
            // error.
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_CONTINUE, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                ContinueItem ci = new ContinueItem();
                ci.title = titleFrom(o.getJSONObject("title"));
                ci.season = o.optInt("season", 0);
                ci.episode = o.optInt("episode", 0);
                ci.positionMs = o.optLong("positionMs", 0);
                ci.durationMs = o.optLong("durationMs", 0);
                ci.updatedAt = o.optLong("updatedAt", 0);
                out.add(ci);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /** Guarda/actualiza el progreso. Ignora progresos insignificantes o ya terminados. */
    public static void saveProgress(Context ctx, VodSource.Title title, int season, int episode,
                                    long positionMs, long durationMs) {
        // A zero or negative duration gives no meaningful progress, so nothing is stored or
        // removed.
        if (title == null || durationMs <= 0) return;
        // No guardar si es muy poco tiempo visto (<30s) ni si casi terminó (>95%)
        if (positionMs < 30_000 || positionMs > durationMs * 0.95) {
            // quitarlo de continuar
            removeContinue(ctx, title, season, episode);
            return;
        }
        // Only positions from 30 s up to 95 % reach here; with a 6,000,000 ms (100 min) duration,
        // 3 min is saved and 96 min is removed.
        try {
            List<ContinueItem> list = continueWatching(ctx);
            List<ContinueItem> updated = new ArrayList<>();
            ContinueItem ci = new ContinueItem();
            ci.title = title;
            ci.season = season;
            ci.episode = episode;
            ci.positionMs = positionMs;
            ci.durationMs = durationMs;
            ci.updatedAt = System.currentTimeMillis();
            // The new entry goes first, then older entries except the one it replaces, keeping the
            // list newest-first with one entry per title, season and episode.
            updated.add(ci);
            for (ContinueItem e : list) {
                boolean same = sameTitle(e.title, title)
                        && e.season == season && e.episode == episode;
                // Once MAX_CONTINUE (20) entries are collected, the remaining older ones are
                // dropped.
                if (!same && updated.size() < MAX_CONTINUE) updated.add(e);
                if (updated.size() >= MAX_CONTINUE) break;
            }
            writeContinue(ctx, updated);
        } catch (Throwable ignored) {}
    }

    /**
     * Drops each entry matching title, season and episode; saveProgress also calls this for
     * too-short or nearly finished positions.
     */
    public static void removeContinue(Context ctx, VodSource.Title title, int season, int episode) {
        try {
            List<ContinueItem> list = continueWatching(ctx);
            List<ContinueItem> updated = new ArrayList<>();
            for (ContinueItem e : list) {
                boolean same = sameTitle(e.title, title)
                        && e.season == season && e.episode == episode;
                if (!same) updated.add(e);
            }
            writeContinue(ctx, updated);
        } catch (Throwable ignored) {}
    }

    /**
     * put can throw; callers catch it, leaving the stored list unchanged.
     */
    private static void writeContinue(Context ctx, List<ContinueItem> list) throws Exception {
        JSONArray arr = new JSONArray();
        for (ContinueItem ci : list) {
            JSONObject o = new JSONObject();
            o.put("title", titleJson(ci.title));
            o.put("season", ci.season);
            o.put("episode", ci.episode);
            o.put("positionMs", ci.positionMs);
            o.put("durationMs", ci.durationMs);
            o.put("updatedAt", ci.updatedAt);
            arr.put(o);
        }
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate continueWatching sees the new list.
        prefs(ctx).edit().putString(KEY_CONTINUE, arr.toString()).apply();
    }

    /** Posición guardada para reanudar (0 = empezar de cero). */
    public static long resumePosition(Context ctx, VodSource.Title title, int season, int episode) {
        // Returns the first match; since saveProgress keeps one entry per title, season and
        // episode, that is the latest position, and 0 also covers titles never saved.
        for (ContinueItem e : continueWatching(ctx)) {
            if (sameTitle(e.title, title)
                    && e.season == season && e.episode == episode) {
                return e.positionMs;
            }
        }
        return 0L;
    }

    // ------------------------------------------------------------------ mi lista

    public static List<VodSource.Title> myList(Context ctx) {
        List<VodSource.Title> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_MYLIST, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(titleFrom(o));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static boolean inMyList(Context ctx, VodSource.Title title) {
        // Uses sameTitle, so a title stored under a different key but with the same tmdbId counts
        // as present.
        for (VodSource.Title t : myList(ctx)) if (sameTitle(t, title)) return true;
        return false;
    }

    /** @return true si quedó agregado, false si se quitó. */
    public static boolean toggleMyList(Context ctx, VodSource.Title title) {
        try {
            List<VodSource.Title> list = myList(ctx);
            boolean found = false;
            List<VodSource.Title> updated = new ArrayList<>();
            for (VodSource.Title t : list) {
                // Each matching entry is removed, not just the first.
                if (sameTitle(t, title)) found = true;
                else updated.add(t);
            }
            // If absent, it is added at the front; if present, it stays removed, which makes this
            // a toggle.
            if (!found) updated.add(0, title);
            JSONArray arr = new JSONArray();
            for (VodSource.Title t : updated) arr.put(titleJson(t));
            prefs(ctx).edit().putString(KEY_MYLIST, arr.toString()).apply();
            return !found;
        } catch (Throwable ignored) {
            // On failure nothing is written and false is returned, the same value as a removal.
            return false;
        }
    }

    // ------------------------------------------------------------------ búsquedas recientes

    public static List<String> recentSearches(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_RECENT, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                // optString turns non-string elements into text; empty ones are skipped.
                String s = arr.optString(i, "");
                if (!s.isEmpty()) out.add(s);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static void addRecentSearch(Context ctx, String q) {
        if (q == null || q.trim().isEmpty()) return;
        try {
            List<String> list = new ArrayList<>();
            // La más reciente primero
            list.add(q.trim());
            for (String s : recentSearches(ctx)) {
                // Case-insensitive de-duplication: searching "Batman" after "batman" keeps only
                // the new spelling, at the front.
                if (!s.equalsIgnoreCase(q.trim())) list.add(s);
                // Stops once 8 entries exist, the new query included.
                if (list.size() >= MAX_RECENT) break;
            }
            JSONArray arr = new JSONArray();
            for (String s : list) arr.put(s);
            prefs(ctx).edit().putString(KEY_RECENT, arr.toString()).apply();
        } catch (Throwable ignored) {}
    }
}
