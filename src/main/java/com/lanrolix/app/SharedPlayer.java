/*
 * Keeps one player and one TextureView for the whole process and moves that view from panel to
 * panel, so a tab switch to the same URL only reattaches instead of reloading. play() sorts each
 * URL three ways: an "event:" id plays directly with the stored event referer, an event-player URL
 * is first resolved by EventStreamResolver into a manifest, and anything else plays as is. The
 * current URL, name and id, the pause flags, the view-session counters and the resolve generation
 * are static state guarded by the class lock, and resolver callbacks re-check it before acting.
 * The last normal channel and the aspect mode are kept in SharedPreferences, and a copied channel
 * queue drives previous/next navigation.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Reproductor unico y compartido para toda la app.
 * Una sola instancia de ZukoPlayer + una sola TextureView que se MUEVEN entre
 * el panel de cada fragmento segun la pestana activa. Asi: al cambiar de
 * pestana NO se recrea el player ni se recarga el stream si la URL es la misma.
 * Eventos y canales usan esta misma maquina.
 */
public final class SharedPlayer {

    private static ZukoPlayer player;                      // reproductor compartido
    private static android.view.TextureView sharedVideoView; // vista unica que se reubica
    /**
     * Set only when the shared view is first created, so it stays null until getSharedVideoView
     * has run; noteVideoStarted passes it on as is.
     */
    private static Context appContext;
    private static String currentUrl;
    private static String currentName;
    private static String currentChannelId;
    private static final String PREFS_NAME = "lanrolix_prefs";
    private static final String KEY_LAST_URL = "last_channel_url";
    private static final String KEY_LAST_NAME = "last_channel_name";
    private static final String KEY_LAST_ID = "last_channel_id";
    private static final String KEY_RESIZE_MODE = "video_resize_mode";
    /**
     * Always a private copy made by setChannelQueue, so later changes to the caller's list do not
     * move navigation.
     */
    private static List<RemoteChannel> channelQueue = new ArrayList<RemoteChannel>();
    /**
     * userPaused marks a pause the user asked for; autoPaused marks one made by pauseSystem.
     * resumeIfAutoPaused only resumes when the second is set and the first is not.
     */
    private static boolean userPaused = false;
    private static boolean autoPaused = false;

    /**
     * Posts listener callbacks to the main thread, because resolver callbacks and synchronized
     * callers may run on other threads.
     */
    private static final android.os.Handler MAIN = new android.os.Handler(android.os.Looper.getMainLooper());
    /** Sesion de vista: cada reproduccion nueva cuenta una vista una sola vez. */
    private static long viewSessionId = 0L;
    /**
     * Starts at -1 while viewSessionId starts at 0 and only grows, so the first session (1 after
     * the first play) is never taken as already counted.
     */
    private static long viewRecordedSession = -1L;

    /** Resolutor en curso de un reproductor de evento por canal (o null). */
    private static EventStreamResolver channelResolver;
    // Generacion de la resolucion de canales: cada cancelacion la incrementa para
    // que una resolucion en vuelo no llame al listener.
    private static int channelResolveGen = 0;

    /**
     * Guarda el ultimo canal normal reproducido (para reanudar al abrir la app).
     * Los EVENTOS no se guardan.
     */
    public static synchronized void saveLastChannel(Context c, String url, String name, String id) {
        // Silently does nothing on a null context or an empty URL; a null name or id is stored as
        // an empty string, and any exception is swallowed.
        try {
            if (c == null || url == null || url.isEmpty()) return;
            // The "event:" prefix is the same test isEventId uses, so event streams are never
            // offered for resume.
            if (id != null && id.startsWith("event:")) return; // no guardar eventos
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_LAST_URL, url)
                    .putString(KEY_LAST_NAME, name == null ? "" : name)
                    .putString(KEY_LAST_ID, id == null ? "" : id)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** URL del ultimo canal guardado (o null). */
    public static String getLastChannelUrl(Context c) {
        try {
            if (c == null) return null;
            // Returns null both when nothing was saved and when reading fails, so callers cannot
            // tell the two cases apart.
            return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_URL, null);
        } catch (Throwable e) { return null; }
    }

    /** Id del ultimo canal guardado (o null). */
    public static String getLastChannelId(Context c) {
        try {
            if (c == null) return null;
            return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_LAST_ID, null);
        } catch (Throwable e) { return null; }
    }

    private SharedPlayer() {}

    /** Devuelve la vista de video unica (la crea la primera vez). */
    public static synchronized android.view.TextureView getSharedVideoView(Context c) {
        // Created lazily from the application context, not the caller's, so the one view can
        // outlive the Activity that first asked for it.
        if (sharedVideoView == null) {
            appContext = c.getApplicationContext();
            sharedVideoView = new android.view.TextureView(appContext);
        }
        return sharedVideoView;
    }

    /** Mueve la vista de video al panel de la pestana activa. */
    public static synchronized void moveVideoViewTo(android.view.ViewGroup target, Context c) {
        if (target == null) return;
        try {
            android.view.TextureView v = getSharedVideoView(c);
            android.view.ViewGroup old = (android.view.ViewGroup) v.getParent();
            // Already in this panel: returning here keeps any listeners the panel set on the view.
            if (old == target) return;
            // Quitar clics y toques que le haya puesto el panel anterior.
            try { v.setOnClickListener(null); } catch (Throwable ignored) {}
            try { v.setOnTouchListener(null); } catch (Throwable ignored) {}
            if (old != null) old.removeView(v);
            // Index 0 places the video behind the panel's other children; -1, -1 are MATCH_PARENT
            // for both width and height.
            target.addView(v, 0, new android.view.ViewGroup.LayoutParams(-1, -1));
        } catch (Throwable ignored) {}
    }

    /** Establece el Referer para reproducir un EVENTO (el mismo para todas las calidades). */
    private static String eventReferer;
    public static synchronized void setEventReferer(String referer) {
        // An empty referer is stored as null, so later playUrlDirect calls get null rather than
        // "".
        try { eventReferer = (referer == null || referer.isEmpty()) ? null : referer; } catch (Throwable ignored) {}
    }

    public static synchronized boolean hasPlayer() { return player != null; }

    public static synchronized String getUrl() { return currentUrl; }
    public static synchronized String getName() { return currentName; }
    /**
     * Returns "" instead of null, unlike getUrl and getName, which can return null after
     * release().
     */
    public static synchronized String getChannelId() { return currentChannelId == null ? "" : currentChannelId; }

    /** ¿Hay un stream cargado (iniciado) en el player? */
    public static synchronized boolean isStarted() {
        try { return player != null && player.isStarted(); } catch (Throwable e) { return false; }
    }

    /** ¿Esta reproduciendo ahora? */
    public static synchronized boolean isPlaying() {
        try { return player != null && player.isPlaying(); } catch (Throwable e) { return false; }
    }

    public static synchronized void setEventQuality(int h) {
        try { if (player != null) player.setQuality(h); } catch (Throwable ignored) {}
    }
    public static synchronized List<Integer> getEventQualities() {
        try { if (player != null) return player.getAvailableHeights(); } catch (Throwable ignored) {}
        // With no player or on failure, a new empty list comes back, never null.
        return new ArrayList<Integer>();
    }

    // Modo de aspecto guardado (0..3).
    // -1 = todavia no se ha leido de SharedPreferences.
    private static int savedResizeMode = -1;

    public static synchronized int getSavedResizeMode(Context c) {
        try {
            // -1 means not read yet, so preferences are read once and then the cached value is
            // served; a stored value outside 0..3 falls back to 0.
            if (savedResizeMode < 0) {
                savedResizeMode = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .getInt(KEY_RESIZE_MODE, ZukoPlayer.RESIZE_FIT);
            }
            if (savedResizeMode < 0 || savedResizeMode > ZukoPlayer.RESIZE_STRETCH) savedResizeMode = ZukoPlayer.RESIZE_FIT;
            return savedResizeMode;
        } catch (Throwable e) { return ZukoPlayer.RESIZE_FIT; }
    }

    /** Guarda el modo de aspecto y lo aplica al player activo, si lo hay. */
    public static synchronized void setResizeMode(Context c, int mode, boolean flag) {
        // Clamped before saving, so for example 7 or -2 is stored and applied as 0.
        if (mode < 0 || mode > ZukoPlayer.RESIZE_STRETCH) mode = ZukoPlayer.RESIZE_FIT;
        try {
            savedResizeMode = mode;
            c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_RESIZE_MODE, mode).apply();
            // The player is updated only if it exists; a player created later starts in mode 0
            // (see getPlayer) unless this is called again.
            if (player != null) player.setResizeMode(mode, flag);
        } catch (Throwable ignored) {}
    }

    /** Devuelve el player activo al modo de aspecto 0 (no toca el modo guardado). */
    public static synchronized void resetResizeMode() {
        try {
            if (player != null) player.setResizeMode(0, false);
        } catch (Throwable ignored) {}
    }

    private static void newViewSession() { viewSessionId++; }

    /**
     * Cuenta UNA vista para el canal actual, una sola vez por sesion de vista.
     */
    public static synchronized void noteVideoStarted() {
        // Only a non-empty channel id counts, and at most once per value of viewSessionId; play
        // and retry start a new session, while attachTo does not, so reattaching never counts
        // twice.
        try {
            String id = currentChannelId;
            if (id == null || id.isEmpty()) return;       // sin canal
            if (viewRecordedSession == viewSessionId) return; // ya contado esta sesion
            viewRecordedSession = viewSessionId;
            FirebaseChannels.recordViewAsync(appContext, currentChannelId);
        } catch (Throwable ignored) {}
    }

    /**
     * Not synchronized itself; callers hold the class lock, except the resolver's onResolved
     * callback. The player is created once with mode 0, and on later calls only the listener is
     * replaced, so the latest panel gets events.
     */
    private static ZukoPlayer getPlayer(final Context c, final ZukoPlayer.Listener l) {
        if (player == null) {
            player = new ZukoPlayer(c, l);
            try { player.setResizeMode(0, false); }
            catch (Throwable ignored) {}
        } else {
            player.setListener(l);
        }
        return player;
    }

    /**
     * Reproduce una URL en el panel dado, REUSANDO el mismo player en cada cambio
     * de pestana. Si la URL es la misma y ya hay player, solo se reattacha la
     * vista (sin recargar el stream).
     * <p>
     * Si el id es "event:" se reproduce directo con el referer del evento; si la
     * URL es un reproductor de evento por canal, se resuelve antes de reproducir.
     * En cualquier otro caso, es una salida directa.
     */
    public static synchronized void play(Context c, String url, String name, String id,
                                         android.view.ViewGroup host, ZukoPlayer.Listener l) {
        // A null or empty URL or a missing host does nothing, with no error reported.
        if (url == null || url.isEmpty() || host == null) return;
        // When SecurityCheck.isTampered is true, current playback stops and the listener gets
        // onError with the fixed message, without changing the current URL.
        if (SecurityCheck.isTampered(c)) {
            // Copia modificada: no reproducir.
            stopCurrentLocked();
            if (l != null) try { l.onError("Esta copia de LanroLix+ no es oficial"); } catch (Throwable ignored) {}
            return;
        }
        // Same URL with an existing player only reattaches. During a first channel resolve no
        // player exists yet, so calling again with the same URL starts a new resolve.
        if (hasPlayer() && url.equals(currentUrl)) {
            attachTo(host, c, l); // mismo stream: solo reattach, sin recargar
            return;
        }
        // Any earlier channel resolve is cancelled before the current fields change, so its
        // callback cannot play over the new choice.
        cancelChannelResolve();
        currentUrl = url; currentName = (name == null ? "" : name); currentChannelId = (id == null ? "" : id);
        userPaused = false; autoPaused = false;
        // saveLastChannel ignores "event:" ids, so events never replace the saved channel.
        saveLastChannel(c, url, currentName, currentChannelId); // reanudar al abrir la app
        newViewSession();                  // nueva sesion de vista
        // The view must be in the panel before the player is pointed at it.
        moveVideoViewTo(host, c); // trae la vista de video al panel activo
        if (isEventId(currentChannelId)) {
            // EVENTO: mismo referer para todas las calidades.
            getPlayer(c, l).playUrlDirect(getSharedVideoView(c), url, eventReferer);
        } else if (EventStreamResolver.isEventPlayerUrl(url)) {
            // Reproductor de evento por CANAL: se resuelve el manifiesto vigente
            // y solo despues se reproduce.
            startChannelResolve(c, url, host, l);
        } else {
            // Canal normal: salida directa.
            eventReferer = null;
            // The referer is cleared so a later event-player retry does not reuse an old event's
            // value.
            getPlayer(c, l).playUrl(getSharedVideoView(c), url);
        }
    }

    /**
     * Resuelve el manifiesto vigente de un reproductor de evento por CANAL.
     * Muestra la espera de inmediato (onBuffering en el Listener). Si el canal
     * cambio o la resolucion se cancelo mientras seguia en vuelo, el resultado
     * se descarta.
     */
    private static void startChannelResolve(final Context c, final String embedUrl,
                                            final android.view.ViewGroup host,
                                            final ZukoPlayer.Listener l) {
        // Stops the old stream first and shows buffering at once, because the manifest arrives
        // later.
        stopCurrentLocked();    // no queda sonando lo anterior mientras se resuelve
        postBuffering(l);
        // The embed URL itself becomes the referer used when the resolved manifest is played.
        setEventReferer(embedUrl);
        // EventStreamResolver needs an Activity; with only an application context the listener
        // gets the resolve error instead of waiting forever.
        if (!(c instanceof Activity)) {
            // Sin Activity no se puede resolver: error en vez de quedar esperando
            postChannelResolveError(l);
            return;
        }
        final Activity act = (Activity) c;
        // Each start takes a new generation; cancelChannelResolve also bumps it, so a callback
        // whose gen no longer matches is dropped.
        final int gen = ++channelResolveGen;
        channelResolver = new EventStreamResolver(act,
                new EventStreamResolver.Callback() {
                    @Override public void onResolved(String manifestUrl) {
                        synchronized (SharedPlayer.class) {
                            // Dropped if a newer resolve or a cancel happened, or if the resolver
                            // reference was already cleared.
                            if (gen != channelResolveGen || channelResolver == null) return;
                            channelResolver = null;
                        }
                        // The player is touched outside the lock; the URL check stops a late
                        // result from playing after the user moved to another channel.
                        if (embedUrl.equals(getUrl())) { // sigue en el mismo canal
                            try {
                                getPlayer(c, l).playUrlDirect(getSharedVideoView(c), manifestUrl,
                                        eventReferer, false);
                            } catch (Throwable ignored) {}
                        }
                    }
                    @Override public void onFailed() {
                        synchronized (SharedPlayer.class) {
                            // onFailed only checks the generation, then clears the reference so a
                            // later cancel has nothing to stop.
                            if (gen != channelResolveGen) return;
                            channelResolver = null;
                        }
                        // No error is shown for a channel the user has already left.
                        if (!embedUrl.equals(getUrl())) return; // canal cambiado
                        postChannelResolveError(l);
                    }
                });
        // Started after the field is set, so a synchronous callback still finds a matching
        // generation and resolver.
        channelResolver.start(embedUrl);
    }

    /** Cancela una resolucion de canal en curso (intencional: no dispara error). */
    public static synchronized void cancelChannelResolve() {
        try {
            // Incremented even with no resolver running, so any callback still in flight is
            // ignored; cancelling never posts an error.
            channelResolveGen++; // un resolve en vuelo queda descartado
            EventStreamResolver r = channelResolver;
            if (r != null) {
                r.cancel();
                channelResolver = null;
            }
        } catch (Throwable ignored) { channelResolver = null; }
    }

    /** Detiene el player actual de inmediato. */
    private static void stopCurrentLocked() {
        try {
            // stopNow halts the stream but keeps the player, so getPlayer can reuse it.
            if (player != null) player.stopNow();
        } catch (Throwable ignored) {}
    }

    /** Avisa onBuffering al panel via el Listener, en el hilo principal. */
    private static void postBuffering(final ZukoPlayer.Listener l) {
        if (l == null) return;
        // Always posted, even from the main thread, so the panel sees buffering after the current
        // call has returned.
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { l.onBuffering(0); } catch (Throwable ignored) {}
            }
        });
    }

    /** Mensaje de error especifico del reproductor de CANAL (no el generico). */
    private static void postChannelResolveError(final ZukoPlayer.Listener l) {
        if (l == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                try { l.onError(CHANNEL_RESOLVE_ERROR); } catch (Throwable ignored) {}
            }
        });
    }

    /** Texto mostrado cuando no se pudo resolver un canal. */
    private static final String CHANNEL_RESOLVE_ERROR =
            "No se pudo reproducir el canal en vivo. "
            + "El servidor no respondió como se esperaba. "
            + "Revisa tu conexión e inténtalo de nuevo.";

    /** ¿El id corresponde a un evento? */
    private static boolean isEventId(String id) {
        try {
            return id != null && id.startsWith("event:");
        } catch (Throwable e) { return false; }
    }

    /** Reattacha el player a una nueva vista sin recargar. */
    public static synchronized boolean attachTo(android.view.ViewGroup host, Context c, ZukoPlayer.Listener l) {
        // Returns false with no player or no host, and then leaves the view where it is.
        if (!hasPlayer() || host == null) return false;
        moveVideoViewTo(host, c);
        try {
            // The new panel's listener replaces the old one before reattach, so it receives the
            // events that follow.
            player.setListener(l); // el panel activo recibe los avisos
            player.reattach(getSharedVideoView(c));
        } catch (Throwable ignored) {}
        return true;
    }

    /** Reintentar: recarga la ultima URL. */
    public static synchronized void retry(Context c, android.view.ViewGroup host, ZukoPlayer.Listener l) {
        // Restarts from the stored URL, name and id without saving the last channel again.
        if (currentUrl == null || currentUrl.isEmpty() || host == null) return;
        String u = currentUrl, n = currentName, id = currentChannelId;
        currentUrl = u; currentName = n; currentChannelId = id; // preservar
        userPaused = false; autoPaused = false;
        // A retry counts as a new viewing session, so noteVideoStarted can record one more view.
        newViewSession(); // reintentar abre una nueva sesion de vista
        moveVideoViewTo(host, c);
        if (isEventId(id)) {
            getPlayer(c, l).playUrlDirect(getSharedVideoView(c), u, eventReferer);
        } else if (EventStreamResolver.isEventPlayerUrl(u)) {
            // Any earlier resolve is cancelled before starting a fresh one for the same URL.
            cancelChannelResolve();
            startChannelResolve(c, u, host, l);
        } else {
            eventReferer = null;
            getPlayer(c, l).playUrl(getSharedVideoView(c), u);
        }
    }

    // ---------- Navegacion de canales (cola) ----------
    public static synchronized void setChannelQueue(List<RemoteChannel> lista) {
        // A null list becomes an empty queue, so nextChannel returns null instead of failing.
        if (lista == null) channelQueue = new ArrayList<RemoteChannel>();
        else channelQueue = new ArrayList<RemoteChannel>(lista);
    }
    public static synchronized List<RemoteChannel> getChannelQueue() {
        // Callers get a copy and cannot change the queue directly.
        return new ArrayList<RemoteChannel>(channelQueue);
    }

    /**
     * Salta al canal anterior (offset -1) o siguiente (+1) respecto al actual. Devuelve el nuevo canal
     * o null si la cola esta vacia o no hay canal actual.
     */
    public static synchronized RemoteChannel nextChannel(Context c, android.view.ViewGroup host,
                                                         ZukoPlayer.Listener l, int offset) {
        if (channelQueue == null || channelQueue.isEmpty() || currentUrl == null
                || currentUrl.isEmpty() || host == null) return null;
        int idx = -1;
        // Matched by URL, not by id; the first matching entry wins.
        for (int i = 0; i < channelQueue.size(); i++) {
            if (channelQueue.get(i).url.equals(currentUrl)) { idx = i; break; }
        }
        // Wraps both ways with a size added before the modulo: with 5 channels and idx 0, offset
        // -1 gives (0-1+5)%5 = 4. If the current URL is not in the queue, idx stays -1, so +1
        // lands on 0 and -1 on size-2.
        int target = ((idx + offset) + channelQueue.size()) % channelQueue.size();
        RemoteChannel ch = channelQueue.get(target);
        if (ch == null || ch.url.isEmpty()) return null;
        // Goes through play(), so the same-URL reattach check, saving and the new view session all
        // apply.
        play(c, ch.url, ch.name, ch.id, host, l);
        return ch;
    }

    // ---------- Control de pausa ----------
    public static synchronized void togglePlayPause() {
        try {
            if (!isStarted()) return;
            // Does nothing before a stream starts; both branches clear autoPaused so a later
            // resumeIfAutoPaused cannot override the user.
            if (isPlaying()) { pauseLocked(); userPaused = true; autoPaused = false; }
            else             { playLocked();  userPaused = false; autoPaused = false; }
        } catch (Throwable ignored) {}
    }
    public static synchronized void pauseSystem() {        // pausa del sistema, no del usuario
        // Marks autoPaused only if it actually paused, and leaves userPaused alone.
        try { if (isPlaying()) { pauseLocked(); autoPaused = true; } } catch (Throwable ignored) {}
    }
    public static synchronized void resumeIfAutoPaused() { // reanuda solo si la pausa no fue del usuario
        try {
            // A user pause always wins over an automatic resume.
            if (autoPaused && !userPaused && hasPlayer() && !isPlaying()) {
                playLocked(); autoPaused = false;
            }
        } catch (Throwable ignored) {}
    }
    public static synchronized void pause() {
        try {
            if (!isStarted()) return;
            // Same effect as the pause branch of togglePlayPause, but without checking isPlaying
            // first.
            pauseLocked(); userPaused = true; autoPaused = false;
        } catch (Throwable ignored) {}
    }
    public static synchronized void play() {
        // Unlike pause(), this does not require a started stream; without a player only the flags
        // are cleared.
        try { playLocked(); userPaused = false; autoPaused = false; } catch (Throwable ignored) {}
    }
    private static void playLocked() { if (player != null) player.play(); }
    private static void pauseLocked() { if (player != null) player.pause(); }

    /** Libera el player y olvida el canal actual. */
    public static synchronized void release() {
        // The resolve is cancelled first so its callback cannot rebuild a player after release.
        cancelChannelResolve();
        try {
            // The player is set to null so the next play creates a new one; the shared view and
            // channel queue are kept.
            if (player != null) { player.release(); player = null; }
        } catch (Throwable ignored) {}
        currentUrl = null; currentName = null; currentChannelId = null; eventReferer = null;
        userPaused = false; autoPaused = false;
    }

    /**
     * Reenvia onPlaying al Listener en el hilo principal.
     */
    static void postPlaying(final ZukoPlayer.Listener l) {
        // Used from outside this class to deliver onPlaying on the main thread; a null listener
        // does nothing.
        if (l == null) return;
        MAIN.post(new Runnable() { @Override public void run() {
            try { l.onPlaying(); } catch (Throwable ignored) {}
        } });
    }

}
