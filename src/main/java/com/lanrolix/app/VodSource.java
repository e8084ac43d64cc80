package com.lanrolix.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The movies and series catalogue. It reads the content site at the string resource vod_url:
 * {@code titles.json} (the catalogue), {@code details/<slug>.json} (seasons and the movie's
 * servers) and {@code details/<slug>/servers/<season>_<episode>.json} for an episode. An
 * embed page is resolved to its stream like an event player. Callbacks arrive on the main thread.
 */
public final class VodSource {

    public interface Callback<T> {
        void onOk(T value);
        void onErr(String message);
    }

    public static class Title {
        public String slug = "", title = "", year = "", rating = "", poster = "";
        public String type = "movie", source = "serieskao", tmdbId = "";

        public String key() { return source + ":" + type + ":" + slug; }

        public boolean isSeries() { return "series".equals(type) || "tv".equals(type); }
    }

    public static class Episode {
        public int season, number;
        public String name = "";
    }

    public static class Detail {
        public Title title;
        public String vidurlPath = "";
        public String overview = "";
        public Map<Integer, List<Episode>> seasons = new TreeMap<Integer, List<Episode>>();
    }

    public static class Server {
        public String embedUrl = "", lang = "", hoster = "";

        public String label() {
            String h = hoster == null || hoster.isEmpty() ? "Servidor" : hoster;
            return lang == null || lang.isEmpty() ? h : h + " · " + lang;
        }
    }

    public static class Resolved {
        public String url, referer;
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<String, Object>();

    private VodSource() {}

    private interface Job<T> { T run() throws Exception; }

    private static <T> void async(final Job<T> job, final Callback<T> cb) {
        new Thread(new Runnable() {
            @Override public void run() {
                T value = null;
                String err = null;
                try { value = job.run(); } catch (Throwable t) { err = t.getMessage() == null ? "error" : t.getMessage(); }
                final T v = value;
                final String e = err;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        if (cb == null) return;
                        if (e == null) cb.onOk(v); else cb.onErr(e);
                    }
                });
            }
        }, "vod-source").start();
    }

    private static String base() {
        Context c = FirebaseAccess.appContext();
        String url = c != null ? c.getString(R.string.vod_url) : "";
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static String get(String path) throws Exception {
        String body = EventStreamResolver.fetch(base() + "/" + path + ".json", null);
        if (body == null) throw new Exception("Sin conexión con el catálogo");
        return body;
    }

    private static List<Title> catalogue() throws Exception {
        String body = get("titles");
        JSONArray arr = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray();
        List<Title> out = new ArrayList<Title>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(VodStore.titleFrom(o));
        }
        return out;
    }

    /** The whole catalogue, in the site's order. */
    public static void browse(Callback<List<Title>> cb) {
        async(new Job<List<Title>>() {
            @Override public List<Title> run() throws Exception { return catalogue(); }
        }, cb);
    }

    /** Titles whose name holds every word of the query, accents and case aside. */
    public static void search(final String query, Callback<List<Title>> cb) {
        async(new Job<List<Title>>() {
            @Override public List<Title> run() throws Exception {
                String[] words = VodStore.norm(query).split("\\s+");
                List<Title> out = new ArrayList<Title>();
                for (Title t : catalogue()) {
                    String name = VodStore.norm(t.title);
                    boolean all = true;
                    for (String w : words) if (!name.contains(w)) { all = false; break; }
                    if (all) out.add(t);
                }
                return out;
            }
        }, cb);
    }

    public static void detail(final Title title, Callback<Detail> cb) {
        async(new Job<Detail>() {
            @Override public Detail run() throws Exception {
                JSONObject o = new JSONObject(get("details/" + title.slug));
                Detail d = new Detail();
                d.title = title;
                d.vidurlPath = o.optString("vidurl", "details/" + title.slug);
                d.overview = o.optString("overview", "");
                JSONObject seasons = o.optJSONObject("seasons");
                if (seasons != null) {
                    for (Iterator<String> it = seasons.keys(); it.hasNext(); ) {
                        String k = it.next();
                        JSONArray eps = seasons.optJSONArray(k);
                        List<Episode> list = new ArrayList<Episode>();
                        for (int i = 0; eps != null && i < eps.length(); i++) {
                            Episode e = new Episode();
                            e.season = Integer.parseInt(k.trim());
                            e.number = i + 1;
                            e.name = eps.optString(i, "");
                            list.add(e);
                        }
                        d.seasons.put(Integer.valueOf(k.trim()), list);
                    }
                }
                return d;
            }
        }, cb);
    }

    private static List<Server> loadServers(Detail d, int season, int episode) throws Exception {
        String path = (d.vidurlPath == null || d.vidurlPath.isEmpty() ? "details/" + d.title.slug : d.vidurlPath)
                + "/servers/" + season + "_" + episode;
        String key = "servers:" + path;
        @SuppressWarnings("unchecked") List<Server> cached = (List<Server>) CACHE.get(key);
        if (cached != null) return cached;
        String body = get(path);
        JSONArray arr = body.trim().startsWith("[") ? new JSONArray(body) : new JSONArray();
        List<Server> out = new ArrayList<Server>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Server s = new Server();
            s.embedUrl = o.optString("embed", "");
            s.lang = o.optString("lang", "");
            s.hoster = o.optString("hoster", "");
            if (!s.embedUrl.isEmpty()) out.add(s);
        }
        if (out.isEmpty()) throw new Exception("No hay servidores para este título");
        CACHE.put(key, out);
        return out;
    }

    /** Servers of a movie (season 0, episode 0) or of one episode. */
    public static void servers(final Detail d, final int season, final int episode, Callback<List<Server>> cb) {
        async(new Job<List<Server>>() {
            @Override public List<Server> run() throws Exception { return loadServers(d, season, episode); }
        }, cb);
    }

    public static void prefetchServers(Detail d, int season, int episode) {
        servers(d, season, episode, null);
    }

    private static Resolved loadResolved(Server s) throws Exception {
        Resolved cached = (Resolved) CACHE.get("resolve:" + s.embedUrl);
        if (cached != null) return cached;
        Resolved r = new Resolved();
        r.referer = s.embedUrl;
        r.url = EventStreamResolver.isDirectStreamUrl(s.embedUrl) ? s.embedUrl : EventStreamResolver.resolve(s.embedUrl);
        if (r.url == null) throw new Exception("No se pudo abrir " + s.label());
        CACHE.put("resolve:" + s.embedUrl, r);
        return r;
    }

    /** The playable stream behind a server's embed page. */
    public static void resolve(final Server s, Callback<Resolved> cb) {
        async(new Job<Resolved>() {
            @Override public Resolved run() throws Exception { return loadResolved(s); }
        }, cb);
    }

    public static void prefetchResolve(Server s) {
        resolve(s, null);
    }
}
