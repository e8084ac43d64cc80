/*
 * Runs one rewarded-ad request at a time through a fixed chain of three ad networks (Unity, then
 * Zenvovel, then Start.io) and reports the outcome through RewardCallback. init() starts all three
 * SDKs once, and each network preloads a rewarded ad as soon as its init is confirmed, so
 * showRewarded() can often show at once; each show or failure starts a new preload. All state is
 * held in static fields that SDK listeners and main-looper Handler posts update. requestSeq tags
 * the current request so late callbacks from an older one are ignored, and a non-null pendingShow
 * marks a request in flight. Each network records a short note when it is passed over, and the
 * final failure message joins these notes.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.StartAppSDK;
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.adlisteners.VideoListener;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.zenvovel.ads.AdError;
import com.zenvovel.ads.AdSettings;
import com.zenvovel.ads.ZenvovelSdk;
import com.zenvovel.ads.rewarded.RewardedAd;
import com.zenvovel.ads.rewarded.models.Reward;

/**
 * Ads centralizados de Zuko TV, en cadena con PRE-CARGA + FALLBACK:
 *  1) Unity Ads .................. principal (BP_Rewarded_Android)
 *  2) Zenvovel .................... si Unity falla / sin inventario
 *  3) Start.io ................... si Zenvovel también falla / sin inventario
 *  4) si ninguna sirve ........... error SIN acreditar
 *
 * Patrón de precarga: en init() se INICIALIZA cada red y LUEGO se precarga el
 * rewarded, para que showRewarded() pueda mostrar al instante un anuncio ya
 * cargado (si no lo hay, se carga bajo demanda). Después de cada show (o fallo)
 * se recarga para que el siguiente ya esté listo.
 */
public final class AdsManager {
    private static final String TAG = "LanroLixAds";

    // ===== UNITY ADS =====
    private static final String UNITY_GAME_ID = "YOUR_UNITY_GAME_ID";
    /**
     * Unity placement id, used by both the background preload and the on-demand load and show, so
     * any ad loaded for it can serve any request.
     */
    private static final String UNITY_PLACEMENT = "BP_Rewarded_Android";
    private static final boolean UNITY_TEST_MODE = false;

    // ===== ZENVOVEL =====
    private static final String ZENVOVEL_APP_ID = "YOUR_ZENVOVEL_APP_ID";
    private static final String ZENVOVEL_AD_UNIT_ID = "YOUR_ZENVOVEL_AD_UNIT_ID";

    // ===== START.IO =====
    private static final String STARTIO_APP_ID = "YOUR_STARTIO_APP_ID";
    private static final boolean STARTIO_TEST_MODE = false;

    /**
     * Global limit for one showRewarded() request, counted from the call; it is cancelled as soon
     * as any network reports that its ad has started showing.
     */
    private static final long LOAD_TIMEOUT_MS = 90_000L;
    /**
     * While a request waits for Unity init, it polls every 500 ms and gives up after 10 s (the
     * 20th poll). The separate 30 s watchdog marks init as failed even when no request is waiting.
     */
    private static final long UNITY_INIT_POLL_MS = 500L;
    private static final long UNITY_INIT_WAIT_MS = 10_000L;
    private static final long UNITY_INIT_WATCHDOG_MS = 30_000L;
    /**
     * Unity load polling, also every 500 ms, falls through to Zenvovel after 20 s without a loaded
     * ad.
     */
    private static final long UNITY_LOAD_POLL_MS = 500L;
    private static final long UNITY_LOAD_TIMEOUT_MS = 20_000L;
    /**
     * Same poll, wait and watchdog scheme as Unity. For Zenvovel, the watchdog itself does the init
     * polling because the Zenvovel init call here registers no completion listener.
     */
    private static final long ZENVOVEL_INIT_POLL_MS = 500L;
    private static final long ZENVOVEL_INIT_WAIT_MS = 10_000L;
    private static final long ZENVOVEL_INIT_WATCHDOG_MS = 30_000L;
    private static final long ZENVOVEL_LOAD_POLL_MS = 500L;
    private static final long ZENVOVEL_LOAD_TIMEOUT_MS = 20_000L;
    /**
     * Start.io load wait. Start.io is the last network in the chain, so running out of this time
     * fails the request instead of moving on.
     */
    private static final long STARTIO_LOAD_POLL_MS = 500L;
    private static final long STARTIO_LOAD_TIMEOUT_MS = 20_000L;
    // Start.io cuenta como "visualizado" si se mostró este tiempo aunque no llegue el callback.
    private static final long STARTIO_MIN_WATCH_MS = 10_000L;
    /**
     * Start.io init poll interval and wait for a pending request, plus the 30 s watchdog that
     * marks init as failed.
     */
    private static final long STARTIO_INIT_POLL_MS = 500L;
    private static final long STARTIO_INIT_WAIT_MS = 10_000L;
    private static final long STARTIO_INIT_WATCHDOG_MS = 30_000L;

    /**
     * Receives the outcome of showRewarded(): onRewarded after a completed view,
     * onDismissedWithoutReward when the ad closes without completion, and onFailed with a code or
     * the per-network summary when nothing could be shown.
     */
    public interface RewardCallback {
        void onRewarded();
        void onDismissedWithoutReward();
        void onFailed(String userMessage);
    }

    /**
     * Every timeout, poll and watchdog is posted to this main-looper Handler, so their runnables
     * run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Application context captured in init(). Zenvovel and Start.io preloads use it to build ads
     * when no Activity is available.
     */
    private static Context appContext;
    /**
     * Guards init() so the SDKs start only once. destroy() clears it so init() can run again.
     */
    private static boolean initialized;

    /**
     * Per-network flags. Initialized and InitFailed are set by the SDK callback, the watchdog or
     * an exception. Loaded and Loading describe the single cached ad. Showing is true while an ad
     * is on screen.
     */
    private static boolean startioInitialized;
    private static boolean startioInitFailed;
    private static boolean startioInitWatchdogPosted;
    private static boolean startioLoaded;
    private static boolean startioLoading;
    private static boolean startioShowing;
    private static StartAppAd startioAd;
    /**
     * InitError and LoadError keep the last SDK error text for status lines and notes. Note is
     * this network's contribution to getLastAttemptSummary() for the current request.
     */
    private static String startioInitError;
    private static String startioLoadError;
    private static String startioNote;
    /**
     * Uptime in ms when Start.io reported the ad as displayed, or 0 when nothing is displayed.
     * adHidden uses it to measure how long the ad stayed on screen.
     */
    private static long startioShowStartMs;

    private static boolean unityInitialized;
    private static boolean unityInitFailed;
    private static boolean unityInitWatchdogPosted;
    private static boolean unityLoaded;
    private static boolean unityLoading;
    private static boolean unityShowing;
    /**
     * Request sequence that started the current Unity load, or -1 for a background preload. The
     * load listener auto-shows the ad only when this equals requestSeq.
     */
    private static int unityLoadSeq = -1;
    private static String unityInitError;
    private static String unityLoadError;
    private static String unityNote;

    private static boolean zenvovelInitialized;
    private static boolean zenvovelInitFailed;
    private static boolean zenvovelInitWatchdogPosted;
    private static boolean zenvovelLoaded;
    private static boolean zenvovelLoading;
    private static boolean zenvovelShowing;
    /**
     * Set when Zenvovel reports the reward. It is read only when the ad is dismissed, and reset
     * before each load and each show.
     */
    private static boolean zenvovelRewarded;
    private static int zenvovelLoadSeq = -1;
    /**
     * Request sequence of the Zenvovel ad currently being shown. The listener matches dismiss and
     * show-failure events against requestSeq with it, because the same listener also serves
     * preloaded ads.
     */
    private static int zenvovelShowSeq = -1;
    /**
     * The single live Zenvovel ad object. It is destroyed before another one replaces it, and
     * preloadZenvovelAd() will not create a new one while this is non-null.
     */
    private static RewardedAd zenvovelAd;
    private static String zenvovelInitError;
    private static String zenvovelLoadError;
    private static String zenvovelNote;

    /**
     * Set when a network starts showing its ad. Only destroy() clears it, so it keeps the last
     * network that served an ad across requests.
     */
    private static String lastServedNetwork;

    /**
     * Non-null while a request is in flight. Whichever path finishes the request clears it
     * together with pendingActivity, and that is what makes every later callback for the same
     * request a no-op.
     */
    private static RewardCallback pendingShow;
    private static Activity pendingActivity;
    /**
     * Incremented by each showRewarded() call. Every async step captures its own seq and does
     * nothing once a newer request exists.
     */
    private static int requestSeq;
    /**
     * The global 90 s timeout runnable and the number of times it has re-posted itself while an ad
     * was on screen.
     */
    private static Runnable loadTimeoutRunnable;
    private static int loadTimeoutReposts;
    /**
     * Start.io reward flag, set by onVideoCompleted and read and cleared in adHidden.
     * showRewarded() also resets it.
     */
    private static boolean rewardEarnedForPending;

    private AdsManager() {}

    // ---------- Init (solo tiene efecto la primera vez) ----------
    public static void init(Context context) {
        if (initialized) return;
        initialized = true;
        // The application context is kept rather than the caller's context, so later preloads do
        // not depend on an Activity that may be gone.
        appContext = context.getApplicationContext();

        // Cada red precarga su rewarded en cuanto confirma su init.
        initStartio(context);
        initUnityDirect(context);
        initZenvovel(context);
    }

    // ===== UNITY: init + precarga del rewarded =====
    private static void initUnityDirect(Context context) {
        // UnityAds.initialize reports back through the listener. The watchdog is scheduled only
        // after the call returns normally, while a thrown exception marks init as failed right
        // away, so tryUnityFirst() skips straight to Zenvovel.
        try {
            UnityAds.initialize(context.getApplicationContext(), UNITY_GAME_ID, UNITY_TEST_MODE,
                    new IUnityAdsInitializationListener() {
                        @Override
                        public void onInitializationComplete() {
                            // The preload started here uses unityLoadSeq -1, so the ad is cached
                            // rather than shown, unless a request is already polling for it.
                            unityInitialized = true;
                            Log.i(TAG, "Unity init OK, precargando rewarded");
                            preloadUnityAd();
                        }

                        @Override
                        public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                            unityInitFailed = true;
                            unityInitError = error + ": " + message;
                            Log.e(TAG, "Unity init FAILED: " + unityInitError);
                        }
                    });
            scheduleUnityInitWatchdog();
        } catch (Throwable t) {
            unityInitFailed = true;
            unityInitError = "exception: " + t.getMessage();
            Log.e(TAG, "Unity init exception: " + unityInitError);
        }
    }

    /**
     * One-shot check 30 s after init. If neither the listener nor an exception has settled Unity's
     * state, init is marked as failed so later requests stop waiting on it. The posted flag keeps
     * a second call from stacking another check.
     */
    private static void scheduleUnityInitWatchdog() {
        if (unityInitWatchdogPosted) return;
        unityInitWatchdogPosted = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                unityInitWatchdogPosted = false;
                if (!unityInitialized && !unityInitFailed) {
                    unityInitFailed = true;
                    unityInitError = "init sin respuesta (timeout 30 s)";
                    Log.e(TAG, "Unity init WATCHDOG: " + unityInitError);
                }
            }
        }, UNITY_INIT_WATCHDOG_MS);
    }

    // ===== ZENVOVEL: init + precarga del rewarded =====
    private static void initZenvovel(Context context) {
        try {
            // Zenvovel init has no completion listener here, so readiness is detected by polling
            // ZenvovelSdk.isInitialized() in the watchdog below.
            AdSettings.setTestEnabled(false);
            ZenvovelSdk.initialize(context.getApplicationContext(), ZENVOVEL_APP_ID);
            scheduleZenvovelInitWatchdog();
        } catch (Throwable t) {
            zenvovelInitFailed = true;
            zenvovelInitError = "exception: " + t.getMessage();
            Log.e(TAG, "Zenvovel init exception: " + zenvovelInitError);
        }
    }

    /**
     * Re-posts the same runnable every 500 ms and measures elapsed uptime from startMs. It ends
     * either when the SDK reports ready, which marks Zenvovel initialized and starts the preload,
     * or when 30 s have passed, e.g. about 60 polls, which marks init as failed.
     */
    private static void scheduleZenvovelInitWatchdog() {
        if (zenvovelInitWatchdogPosted) return;
        zenvovelInitWatchdogPosted = true;
        final long startMs = SystemClock.uptimeMillis();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Another path (a request's own init poll or an exception) already settled the
                // state, so polling stops and a later call may schedule again.
                if (zenvovelInitialized || zenvovelInitFailed) {
                    zenvovelInitWatchdogPosted = false;
                    return;
                }
                // Sondeamos ZenvovelSdk.isInitialized() hasta 30 s.
                boolean ready = false;
                try { ready = ZenvovelSdk.isInitialized(); } catch (Throwable ignored) {}
                if (ready) {
                    zenvovelInitWatchdogPosted = false;
                    zenvovelInitialized = true;
                    Log.i(TAG, "Zenvovel init OK, precargando rewarded");
                    preloadZenvovelAd();
                    return;
                }
                if (SystemClock.uptimeMillis() - startMs >= ZENVOVEL_INIT_WATCHDOG_MS) {
                    zenvovelInitWatchdogPosted = false;
                    zenvovelInitFailed = true;
                    zenvovelInitError = "init sin respuesta (timeout 30 s)";
                    Log.e(TAG, "Zenvovel init WATCHDOG: " + zenvovelInitError);
                } else {
                    mainHandler.postDelayed(this, ZENVOVEL_INIT_POLL_MS);
                }
            }
        }, ZENVOVEL_INIT_POLL_MS);
    }

    // ---------- Helpers públicos de estado ----------
    /** Línea corta de estado de Unity. */
    public static String getUnityStatusText() {
        // "Initialized" is checked first, so a network that finishes init after being marked
        // failed reports as ready.
        if (unityInitialized) return "Unity: listo";
        if (unityInitFailed) {
            String reason = unityInitError != null ? unityInitError : "?";
            // The error text is capped at 80 characters to keep the status line short.
            if (reason.length() > 80) reason = reason.substring(0, 80);
            return "Unity: falló (" + reason + ")";
        }
        return "Unity: cargando…";
    }

    /** Línea corta de estado de Zenvovel. */
    public static String getZenvovelStatusText() {
        if (zenvovelInitialized) return "Zenvovel: listo";
        if (zenvovelInitFailed) {
            String reason = zenvovelInitError != null ? zenvovelInitError : "?";
            if (reason.length() > 80) reason = reason.substring(0, 80);
            return "Zenvovel: falló (" + reason + ")";
        }
        return "Zenvovel: cargando…";
    }

    /** Última red que sirvió el rewarded ("Unity" / "Zenvovel" / "Start.io") o null. */
    public static String getLastServedNetwork() {
        return lastServedNetwork;
    }

    /** Resumen del último intento: qué falló en la cadena (para diagnóstico). */
    public static String getLastAttemptSummary() {
        // showRewarded() sets all three notes to "sin probar" up front, so nz() shows its fallback
        // only before the first request or after destroy().
        return "Unity: " + nz(unityNote) + " | Zenvovel: " + nz(zenvovelNote)
                + " | Start.io: " + nz(startioNote);
    }

    private static String nz(String s) { return s != null ? s : "sin probar"; }

    /**
     * Replaces line breaks with spaces and caps the text at 64 characters plus an ellipsis; for
     * example, a 100-character SDK message keeps its first 64 characters. A null input gives "?".
     */
    private static String shortNote(String s) {
        if (s == null) return "?";
        String t = s.replace('\n', ' ').replace('\r', ' ');
        return t.length() > 64 ? t.substring(0, 64) + "…" : t;
    }

    /**
     * True as soon as any one network has confirmed init. It says nothing about whether an ad is
     * loaded.
     */
    public static boolean isReady() { return startioInitialized || unityInitialized || zenvovelInitialized; }

    /**
     * The global timeout reads this to decide whether to wait longer instead of failing a request
     * whose ad is already on screen.
     */
    private static boolean isAnyAdShowing() {
        return startioShowing || unityShowing || zenvovelShowing;
    }

    // ---------- Pedir anuncio con recompensa ----------
    private static void cancelLoadTimeout() {
        if (loadTimeoutRunnable != null) {
            mainHandler.removeCallbacks(loadTimeoutRunnable);
            loadTimeoutRunnable = null;
        }
    }

    /**
     * Does nothing for a stale seq or when no request is pending. It clears pendingShow before
     * calling back, so the callback may start a new request without getting ALREADY_SHOWING.
     */
    private static void failPending(int seq, String code) {
        if (seq != requestSeq || pendingShow == null) return;
        RewardCallback cb = pendingShow;
        pendingShow = null;
        pendingActivity = null;
        cancelLoadTimeout();
        if (cb != null) cb.onFailed(code);
    }

    /**
     * Used only at the end of the chain: the Start.io note is filled in last, then the whole
     * three-network summary becomes the failure message.
     */
    private static void failWithSummary(int seq, String note) {
        startioNote = shortNote(note);
        failPending(seq, getLastAttemptSummary());
    }

    public static void showRewarded(Activity activity, final RewardCallback callback) {
        // Only one request may be in flight, and a second caller is refused at once without
        // touching the running one.
        if (pendingShow != null) {
            callback.onFailed("ALREADY_SHOWING");
            return;
        }
        rewardEarnedForPending = false;
        zenvovelRewarded = false;
        unityNote = "sin probar";
        zenvovelNote = "sin probar";
        startioNote = "sin probar";
        pendingShow = callback;
        pendingActivity = activity;
        // Every later step of this request carries this value. Any step that finds a different
        // requestSeq belongs to an older request and stops.
        final int seq = ++requestSeq;
        loadTimeoutReposts = 0;

        // Global timeout. It compares identity with this callback so it cannot end a newer
        // request. When an ad is on screen it re-checks every 15 s, at most 8 times, so a request
        // can last up to 90 + 8 × 15 = 210 s before failing with the summary.
        loadTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (pendingShow != callback) return;
                if (isAnyAdShowing()) {
                    // Hay un anuncio en pantalla: volver a comprobar más tarde (máx. 8 veces).
                    if (loadTimeoutReposts < 8) {
                        loadTimeoutReposts++;
                        mainHandler.postDelayed(this, 15_000L);
                    } else {
                        // This runs inside the timeout runnable itself, so clearing the request is
                        // enough and no cancel call is needed.
                        pendingShow = null;
                        pendingActivity = null;
                        callback.onFailed("TIMEOUT (" + getLastAttemptSummary() + ")");
                    }
                    return;
                }
                pendingShow = null;
                pendingActivity = null;
                callback.onFailed("TIMEOUT (" + getLastAttemptSummary() + ")");
            }
        };
        mainHandler.postDelayed(loadTimeoutRunnable, LOAD_TIMEOUT_MS);

        // The chain always starts with Unity. Each network hands off to the next one by itself
        // when it cannot show.
        tryUnityFirst(seq);
    }

    // =====================================================
    // UNITY: primario. Init+preload al arrancar; show al
    // instante si ya está cargado, fallback a Zenvovel.
    // =====================================================
    private static void preloadUnityAd() {
        // Does nothing until Unity is initialized, or while an ad is already cached or loading. A
        // request that arrives during this load polls for it through waitForUnityLoad().
        if (!unityInitialized || unityLoaded || unityLoading) return;
        unityLoading = true;
        // -1 marks a background load, so the listener caches the ad instead of showing it.
        unityLoadSeq = -1;
        try {
            UnityAds.load(UNITY_PLACEMENT, unityLoadListener());
        } catch (Throwable t) {
            unityLoading = false;
            unityLoaded = false;
            unityLoadError = "exception: " + t.getMessage();
            Log.e(TAG, "Unity preload exception: " + unityLoadError);
        }
    }

    /**
     * A fresh listener shared by preload and on-demand loads. On success it shows the ad only if
     * the load was started by the current pending request. On failure it records the error and
     * moves to Zenvovel only in that same case.
     */
    private static IUnityAdsLoadListener unityLoadListener() {
        return new IUnityAdsLoadListener() {
            @Override public void onUnityAdsAdLoaded(String placementId) {
                unityLoading = false;
                unityLoaded = true;
                if (unityLoadSeq == requestSeq && pendingShow != null) {
                    showUnityAd(unityLoadSeq);
                }
            }
            @Override public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                unityLoading = false;
                unityLoaded = false;
                unityLoadError = error + ": " + message;
                Log.e(TAG, "Unity load FAILED: " + unityLoadError);
                if (unityLoadSeq == requestSeq && pendingShow != null) {
                    unityNote = shortNote("sin inventario (" + error + ": " + message + ")");
                    tryZenvovel(unityLoadSeq);
                }
            }
        };
    }

    /**
     * Decides what the current request does with Unity: poll if init is still pending, skip to
     * Zenvovel if init failed, show a cached ad at once, poll a load already in progress, or start
     * a new load.
     */
    private static void tryUnityFirst(int seq) {
        if (!unityInitialized && !unityInitFailed) {
            waitForUnityInit(seq, 0L);
            return;
        }
        if (!unityInitialized) {
            unityNote = unityInitFailed
                    ? shortNote("no inicializó" + (unityInitError != null ? " (" + unityInitError + ")" : ""))
                    : "no inicializó";
            tryZenvovel(seq);
            return;
        }
        if (unityLoaded) {
            showUnityAd(seq);
            return;
        }
        if (unityLoading) {
            waitForUnityLoad(seq, 0L);
            return;
        }
        loadUnityAd(seq);
    }

    /**
     * Each poll adds 500 ms to waitedMs. It also asks the SDK directly in case the init listener
     * never fired. It gives up when waitedMs + 500 reaches 10 000, i.e. on the 20th poll, or as
     * soon as init is known to have failed.
     */
    private static void waitForUnityInit(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                boolean ready = unityInitialized;
                try { ready = ready || UnityAds.isInitialized(); } catch (Throwable ignored) {}
                if (ready) {
                    unityInitialized = true;
                    // Re-entering tryUnityFirst() lets the usual decision order pick show, wait or
                    // load now that init is confirmed.
                    tryUnityFirst(seq);
                } else if (unityInitFailed || waitedMs + UNITY_INIT_POLL_MS >= UNITY_INIT_WAIT_MS) {
                    unityNote = unityInitFailed
                            ? shortNote("no inicializó" + (unityInitError != null ? " (" + unityInitError + ")" : ""))
                            : "init sin respuesta (timeout 10 s)";
                    tryZenvovel(seq);
                } else {
                    waitForUnityInit(seq, waitedMs + UNITY_INIT_POLL_MS);
                }
            }
        }, UNITY_INIT_POLL_MS);
    }

    /**
     * Stops early when unityLoading is cleared, which the load listener does on failure, and then
     * reports the recorded load error; otherwise it gives up after 20 s of polling.
     */
    private static void waitForUnityLoad(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                if (unityLoaded) {
                    showUnityAd(seq);
                } else if (!unityLoading || waitedMs + UNITY_LOAD_POLL_MS >= UNITY_LOAD_TIMEOUT_MS) {
                    unityLoading = false;
                    unityNote = unityLoadError != null
                            ? shortNote("sin inventario (" + unityLoadError + ")")
                            : "carga sin respuesta (timeout 20 s)";
                    tryZenvovel(seq);
                } else {
                    waitForUnityLoad(seq, waitedMs + UNITY_LOAD_POLL_MS);
                }
            }
        }, UNITY_LOAD_POLL_MS);
    }

    /**
     * Tags the load with seq so the listener shows the ad as soon as it arrives. The delayed guard
     * below moves to Zenvovel only if this same load is still pending after 20 s and the request is
     * still current.
     */
    private static void loadUnityAd(final int seq) {
        unityLoading = true;
        unityLoadSeq = seq;
        try {
            UnityAds.load(UNITY_PLACEMENT, unityLoadListener());
        } catch (Throwable t) {
            unityLoading = false;
            unityLoaded = false;
            unityNote = shortNote("error al cargar (" + t.getMessage() + ")");
            Log.e(TAG, "Unity load exception: " + t.getMessage());
            tryZenvovel(seq);
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq == requestSeq && pendingShow != null && unityLoading && unityLoadSeq == seq) {
                    unityLoading = false;
                    unityNote = "carga sin respuesta (timeout 20 s)";
                    tryZenvovel(seq);
                }
            }
        }, UNITY_LOAD_TIMEOUT_MS);
    }

    /**
     * The cached ad is marked as consumed before UnityAds.show, so a new preload can start from
     * the show listener. The listener ends the request only on completion. A show failure or
     * exception passes the request on to Zenvovel.
     */
    private static void showUnityAd(final int seq) {
        final Activity activity = pendingActivity;
        if (activity == null) {
            failPending(seq, "NO_ACTIVITY");
            return;
        }
        if (!unityLoaded) {
            unityNote = "sin anuncio cargado";
            tryZenvovel(seq);
            return;
        }
        unityLoaded = false;
        unityLoading = false;
        try {
            UnityAds.show(activity, UNITY_PLACEMENT, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
                    unityShowing = false;
                    Log.e(TAG, "Unity show FAILED: " + error + ": " + message);
                    // Preload before falling back, so the next request finds a Unity ad ready even
                    // if this one ends on another network.
                    preloadUnityAd();
                    if (seq == requestSeq && pendingShow != null) {
                        unityNote = shortNote("no se mostró (" + error + ": " + message + ")");
                        tryZenvovel(seq);
                    }
                }

                @Override
                public void onUnityAdsShowStart(String placementId) {
                    unityShowing = true;
                    lastServedNetwork = "Unity";
                    // From here on the global timeout no longer applies. The request ends when
                    // Unity reports completion.
                    cancelLoadTimeout(); // ya mostrándose: el timeout no debe cortarlo
                }

                @Override
                public void onUnityAdsShowClick(String placementId) { }

                @Override
                public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
                    unityShowing = false;
                    // The next ad is preloaded even when this request is stale, because the cached
                    // slot is already empty.
                    preloadUnityAd();
                    if (seq != requestSeq || pendingShow == null) return;
                    RewardCallback cb = pendingShow;
                    pendingShow = null;
                    pendingActivity = null;
                    if (cb == null) return;
                    // Only COMPLETED grants the reward. Any other completion state, such as a
                    // skip, ends the request as a dismissal.
                    if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                        cb.onRewarded();
                    } else {
                        cb.onDismissedWithoutReward();
                    }
                }
            });
        } catch (Throwable t) {
            unityShowing = false;
            Log.e(TAG, "Unity show exception: " + t.getMessage());
            if (seq == requestSeq && pendingShow != null) {
                unityNote = shortNote("error al mostrar (" + t.getMessage() + ")");
                tryZenvovel(seq);
            }
        }
    }

    // =====================================================
    // ZENVOVEL: fallback. Init+preload al arrancar; show al
    // instante si ya está cargado, o carga on-demand.
    // =====================================================
    private static void preloadZenvovelAd() {
        // Also requires zenvovelAd to be null, so a preload never replaces an ad object that is
        // still being shown or loaded. The load is tagged -1, so a success only caches the ad.
        if (!zenvovelInitialized || zenvovelLoaded || zenvovelLoading || zenvovelAd != null) return;
        try {
            zenvovelLoading = true;
            zenvovelLoadSeq = -1;
            RewardedAd created = new RewardedAd(appContext, ZENVOVEL_AD_UNIT_ID);
            created.setListener(zenvovelListener());
            zenvovelAd = created;
            created.loadAd(null);
        } catch (Throwable t) {
            zenvovelLoading = false;
            zenvovelLoaded = false;
            zenvovelAd = null;
            Log.e(TAG, "Zenvovel preload exception: " + t.getMessage());
        }
    }

    /**
     * A fresh listener attached to each ad, shared by preload and on-demand loads. Load events
     * compare zenvovelLoadSeq and show events compare zenvovelShowSeq with requestSeq, so only the
     * request that started the load or show reacts to them.
     */
    private static RewardedAd.Listener zenvovelListener() {
        return new RewardedAd.Listener() {
            @Override public void onRewardedLoaded(RewardedAd ad) {
                zenvovelLoading = false;
                zenvovelLoaded = true;
                if (zenvovelLoadSeq == requestSeq && pendingShow != null) {
                    showZenvovelAd(zenvovelLoadSeq);
                }
            }
            @Override public void onRewardedFailedToLoad(RewardedAd ad, AdError error) {
                zenvovelLoading = false;
                zenvovelLoaded = false;
                zenvovelLoadError = zenvovelErrorText(error);
                Log.e(TAG, "Zenvovel load FAILED: " + zenvovelLoadError);
                if (zenvovelLoadSeq == requestSeq && pendingShow != null) {
                    zenvovelNote = shortNote("sin inventario (" + zenvovelLoadError + ")");
                    tryStartioFirst(zenvovelLoadSeq);
                }
            }
            @Override public void onRewardedShown(RewardedAd ad) {
                zenvovelShowing = true;
                lastServedNetwork = "Zenvovel";
                cancelLoadTimeout(); // ya mostrándose: el timeout no debe cortarlo
            }
            // The reward is only recorded here. The callback fires when the ad is dismissed, so
            // the request ends when the user closes the ad.
            @Override public void onRewardedCompleted(RewardedAd ad, Reward reward) {
                zenvovelRewarded = true;
            }
            @Override public void onRewardedDismissed(RewardedAd ad) {
                zenvovelShowing = false;
                zenvovelLoaded = false;
                // Cerrar y destruir el anuncio ANTES de precargar uno nuevo.
                RewardedAd closing = zenvovelAd;
                zenvovelAd = null;
                if (closing != null) {
                    try { closing.destroy(); } catch (Throwable ignored) {}
                }
                preloadZenvovelAd();
                if (zenvovelShowSeq == requestSeq && pendingShow != null) {
                    RewardCallback cb = pendingShow;
                    pendingShow = null;
                    pendingActivity = null;
                    if (cb == null) return;
                    // The outcome depends only on whether onRewardedCompleted fired for this show,
                    // since showZenvovelAd() reset the flag just before showAd.
                    if (zenvovelRewarded) {
                        cb.onRewarded();
                    } else {
                        cb.onDismissedWithoutReward();
                    }
                }
            }
            @Override public void onRewardedFailedToShow(RewardedAd ad, AdError error) {
                zenvovelShowing = false;
                zenvovelLoaded = false;
                Log.e(TAG, "Zenvovel show FAILED: " + error);
                if (zenvovelShowSeq == requestSeq && pendingShow != null) {
                    zenvovelNote = shortNote("no se mostró (" + zenvovelErrorText(error) + ")");
                    tryStartioFirst(zenvovelShowSeq);
                }
            }
        };
    }

    /**
     * Builds "<error name>: <message>", or just the name when there is no message, and "?" for a
     * null error. The name() call implies AdError is an enum.
     */
    private static String zenvovelErrorText(AdError error) {
        if (error == null) return "?";
        String msg = null;
        try { msg = error.getMessage(); } catch (Throwable ignored) {}
        return error.name() + (msg != null ? ": " + msg : "");
    }

    /**
     * Same decision order as Unity, with one more step: a cached ad is shown only if isAvailable()
     * confirms it. Otherwise it is marked as not loaded and a new load replaces it.
     */
    private static void tryZenvovel(int seq) {
        if (!zenvovelInitialized && !zenvovelInitFailed) {
            waitForZenvovelInit(seq, 0L);
            return;
        }
        if (!zenvovelInitialized) {
            zenvovelNote = zenvovelInitFailed
                    ? shortNote("no inicializó" + (zenvovelInitError != null ? " (" + zenvovelInitError + ")" : ""))
                    : "no inicializó";
            tryStartioFirst(seq);
            return;
        }
        // Ready-to-show: si hay anuncio cargado, mostrarlo ya.
        if (zenvovelLoaded && zenvovelAd != null) {
            boolean available = false;
            try { available = zenvovelAd.isAvailable(); } catch (Throwable ignored) {}
            if (available) {
                showZenvovelAd(seq);
                return;
            }
            zenvovelLoaded = false;
        }
        if (zenvovelLoading) {
            waitForZenvovelLoad(seq, 0L);
            return;
        }
        loadZenvovelAd(seq);
    }

    /**
     * Polls every 500 ms for up to 10 s, also asking the SDK directly. On success it re-enters
     * tryZenvovel(); on failure or timeout it records why and moves on to Start.io.
     */
    private static void waitForZenvovelInit(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                boolean ready = zenvovelInitialized;
                try { ready = ready || ZenvovelSdk.isInitialized(); } catch (Throwable ignored) {}
                if (ready) {
                    zenvovelInitialized = true;
                    tryZenvovel(seq);
                } else if (zenvovelInitFailed || waitedMs + ZENVOVEL_INIT_POLL_MS >= ZENVOVEL_INIT_WAIT_MS) {
                    zenvovelNote = zenvovelInitFailed
                            ? shortNote("no inicializó" + (zenvovelInitError != null ? " (" + zenvovelInitError + ")" : ""))
                            : "init sin respuesta (timeout 10 s)";
                    tryStartioFirst(seq);
                } else {
                    waitForZenvovelInit(seq, waitedMs + ZENVOVEL_INIT_POLL_MS);
                }
            }
        }, ZENVOVEL_INIT_POLL_MS);
    }

    /**
     * Shows as soon as the load listener has marked an ad as loaded. It stops early if the load
     * ended without an ad, and gives up after 20 s.
     */
    private static void waitForZenvovelLoad(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                if (zenvovelLoaded && zenvovelAd != null) {
                    showZenvovelAd(seq);
                } else if (!zenvovelLoading || waitedMs + ZENVOVEL_LOAD_POLL_MS >= ZENVOVEL_LOAD_TIMEOUT_MS) {
                    zenvovelLoading = false;
                    zenvovelNote = zenvovelLoadError != null
                            ? shortNote("sin inventario (" + zenvovelLoadError + ")")
                            : "carga sin respuesta (timeout 20 s)";
                    tryStartioFirst(seq);
                } else {
                    waitForZenvovelLoad(seq, waitedMs + ZENVOVEL_LOAD_POLL_MS);
                }
            }
        }, ZENVOVEL_LOAD_POLL_MS);
    }

    /**
     * Destroys any previous ad before creating the next one, so only one Zenvovel ad object is
     * alive. The load is tagged with seq so the listener shows it on arrival, and the delayed
     * guard moves to Start.io if the same load is still pending after 20 s.
     */
    private static void loadZenvovelAd(final int seq) {
        try {
            // Destruir el anuncio previo ANTES de cargar otro.
            RewardedAd closing = zenvovelAd;
            if (closing != null) {
                try { closing.destroy(); } catch (Throwable ignored) {}
                zenvovelAd = null;
            }
            zenvovelLoaded = false;
            zenvovelLoading = true;
            zenvovelLoadSeq = seq;
            zenvovelRewarded = false;
            RewardedAd created = new RewardedAd(appContext, ZENVOVEL_AD_UNIT_ID);
            created.setListener(zenvovelListener());
            zenvovelAd = created;
            created.loadAd(null);
        } catch (Throwable t) {
            zenvovelLoading = false;
            zenvovelLoaded = false;
            zenvovelAd = null;
            zenvovelNote = shortNote("error al cargar (" + t.getMessage() + ")");
            Log.e(TAG, "Zenvovel load exception: " + t.getMessage());
            tryStartioFirst(seq);
            return;
        }

        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq == requestSeq && pendingShow != null && zenvovelLoading && zenvovelLoadSeq == seq) {
                    zenvovelLoading = false;
                    zenvovelNote = "carga sin respuesta (timeout 20 s)";
                    tryStartioFirst(seq);
                }
            }
        }, ZENVOVEL_LOAD_TIMEOUT_MS);
    }

    /**
     * The activity and the ad are read once into locals, so later changes to the fields do not
     * affect this show.
     */
    private static void showZenvovelAd(final int seq) {
        final Activity activity = pendingActivity;
        final RewardedAd ad = zenvovelAd;
        if (activity == null) {
            failPending(seq, "NO_ACTIVITY");
            return;
        }
        if (ad == null) {
            zenvovelNote = "sin anuncio cargado";
            tryStartioFirst(seq);
            return;
        }
        boolean available = false;
        try { available = ad.isAvailable(); } catch (Throwable ignored) {}
        if (!available) {
            zenvovelLoaded = false;
            zenvovelNote = "sin anuncio cargado";
            tryStartioFirst(seq);
            return;
        }
        zenvovelLoaded = false;
        zenvovelLoading = false;
        // The show seq and a cleared reward flag are set before showAd, so the listener's dismiss
        // event can match this request and report only a reward earned in this show.
        zenvovelShowSeq = seq;
        zenvovelRewarded = false;
        try {
            ad.showAd(activity);
        } catch (Throwable t) {
            zenvovelShowing = false;
            Log.e(TAG, "Zenvovel show exception: " + t.getMessage());
            if (seq == requestSeq && pendingShow != null) {
                zenvovelNote = shortNote("error al mostrar (" + t.getMessage() + ")");
                tryStartioFirst(seq);
            }
        }
    }

    // =====================================================
    // START.IO — tercer backup, tras un fallo de Zenvovel.
    // =====================================================
    /** Vuelve a intentar inicializar Start.io si aún no está inicializado. */
    public static void retryStartioInit(Context context) {
        // Does nothing once Start.io is initialized. Otherwise it clears the failure, the cached
        // ad and the watchdog flag so initStartio() can schedule a fresh watchdog.
        if (startioInitialized) return;
        startioInitFailed = false;
        startioInitError = null;
        startioLoaded = false;
        startioLoading = false;
        startioAd = null;
        startioInitWatchdogPosted = false;
        Log.i(TAG, "Reintentando init de Start.io");
        try {
            initStartio(context.getApplicationContext());
        } catch (Throwable t) {
            startioInitFailed = true;
            startioInitError = "exception: " + t.getMessage();
            Log.e(TAG, "Start.io retry exception: " + startioInitError);
        }
    }

    /** Línea corta de estado de Start.io. */
    public static String getStartioStatusText() {
        if (startioInitialized) return "Start.io: listo";
        if (startioInitFailed) {
            String reason = startioInitError != null ? startioInitError : "?";
            if (reason.length() > 80) reason = reason.substring(0, 80);
            return "Start.io: falló (" + reason + ")";
        }
        return "Start.io: cargando…";
    }

    private static void initStartio(Context context) {
        try {
            // Return ads are turned off. The init callback marks Start.io initialized and starts
            // the rewarded preload.
            StartAppSDK.setTestAdsEnabled(STARTIO_TEST_MODE);

            StartAppSDK.initParams(context, STARTIO_APP_ID)
                    .setReturnAdsEnabled(false)
                    .setCallback(new Runnable() {
                        @Override
                        public void run() {
                            startioInitialized = true;
                            Log.i(TAG, "Start.io init OK, precargando rewarded");
                            preloadStartioAd();
                        }
                    })
                    .init();
            scheduleStartioInitWatchdog();
        } catch (Throwable t) {
            startioInitFailed = true;
            startioInitError = "exception: " + t.getMessage();
            Log.e(TAG, "Start.io init exception: " + startioInitError);
        }
    }

    /**
     * Uses the application context, so it also works with no request pending. The ad is stored
     * only when it arrives, so startioAd never holds an ad still loading. A failure leaves only a
     * load error and no note, because no request is using this load.
     */
    private static void preloadStartioAd() {
        try {
            if (!startioInitialized || startioLoaded || startioLoading || appContext == null) return;
            startioLoading = true;
            final StartAppAd ad = new StartAppAd(appContext);
            ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad receivedAd) {
                    startioLoading = false;
                    startioLoaded = true;
                    startioAd = ad;
                }

                @Override
                public void onFailedToReceiveAd(Ad failedAd) {
                    startioLoading = false;
                    startioLoaded = false;
                    startioAd = null;
                    startioLoadError = "preload sin inventario";
                    Log.e(TAG, "Start.io preload FAILED");
                }
            });
        } catch (Throwable t) {
            startioLoading = false;
            startioLoaded = false;
            startioAd = null;
            startioLoadError = "exception: " + t.getMessage();
            Log.e(TAG, "Start.io preload exception: " + startioLoadError);
        }
    }

    /**
     * One-shot check 30 s after init. If the callback has not fired and no exception was seen,
     * Start.io is marked as failed.
     */
    private static void scheduleStartioInitWatchdog() {
        if (startioInitWatchdogPosted) return;
        startioInitWatchdogPosted = true;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startioInitWatchdogPosted = false;
                if (!startioInitialized && !startioInitFailed) {
                    startioInitFailed = true;
                    startioInitError = "init sin respuesta (timeout 30 s)";
                    Log.e(TAG, "Start.io init WATCHDOG: " + startioInitError);
                }
            }
        }, STARTIO_INIT_WATCHDOG_MS);
    }

    /**
     * Last network in the chain, so every dead end here ends the request through failWithSummary
     * instead of handing off. A cached ad is shown at once, a load in progress is polled, and
     * otherwise a new load starts.
     */
    private static void tryStartioFirst(int seq) {
        if (!startioInitialized && !startioInitFailed) {
            waitForStartioInit(seq, 0L);
            return;
        }
        if (!startioInitialized) {
            if (startioInitFailed) Log.e(TAG, "Start.io no disponible: " + startioInitError);
            failWithSummary(seq, startioInitFailed && startioInitError != null
                    ? "STARTIO_NOT_INITIALIZED (" + startioInitError + ")"
                    : "STARTIO_NOT_INITIALIZED");
            return;
        }
        if (startioLoaded && startioAd != null) {
            showStartioAd(seq);
            return;
        }
        if (startioLoading) {
            waitForStartioLoad(seq, 0L);
            return;
        }
        loadStartioAd(seq);
    }

    /**
     * Polls every 500 ms. Once Start.io is initialized or has failed, or after about 10 s, it
     * re-enters tryStartioFirst(), which makes the final decision.
     */
    private static void waitForStartioInit(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                if (startioInitialized) {
                    tryStartioFirst(seq);
                } else if (startioInitFailed || waitedMs + STARTIO_INIT_POLL_MS >= STARTIO_INIT_WAIT_MS) {
                    tryStartioFirst(seq);
                } else {
                    waitForStartioInit(seq, waitedMs + STARTIO_INIT_POLL_MS);
                }
            }
        }, STARTIO_INIT_POLL_MS);
    }

    /**
     * Shows the ad as soon as a load has cached one. The request fails when the load ends without
     * an ad or after 20 s of polling.
     */
    private static void waitForStartioLoad(final int seq, final long waitedMs) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq != requestSeq || pendingShow == null) return;
                if (startioLoaded && startioAd != null) {
                    showStartioAd(seq);
                } else if (!startioLoading || waitedMs + STARTIO_LOAD_POLL_MS >= STARTIO_LOAD_TIMEOUT_MS) {
                    failWithSummary(seq, "STARTIO_LOAD_TIMEOUT");
                } else {
                    waitForStartioLoad(seq, waitedMs + STARTIO_LOAD_POLL_MS);
                }
            }
        }, STARTIO_LOAD_POLL_MS);
    }

    /**
     * Unlike the preload, this load needs the pending Activity, and it fails the request with
     * NO_ACTIVITY without one. The listener shows the ad on arrival for the current request; the
     * guard below fails the request after 20 s unless an ad is already on screen.
     */
    private static void loadStartioAd(final int seq) {
        try {
            final Activity activity = pendingActivity;
            if (activity == null) {
                failPending(seq, "NO_ACTIVITY");
                return;
            }
            startioLoading = true;
            final StartAppAd ad = new StartAppAd(activity);

            ad.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad receivedAd) {
                    startioLoading = false;
                    startioLoaded = true;
                    startioAd = ad;
                    if (seq == requestSeq && pendingShow != null) {
                        showStartioAd(seq);
                    }
                }

                @Override
                public void onFailedToReceiveAd(Ad failedAd) {
                    startioLoading = false;
                    startioLoaded = false;
                    startioAd = null;
                    startioLoadError = "sin inventario";
                    Log.e(TAG, "Start.io load FAILED");
                    if (seq == requestSeq && pendingShow != null) {
                        failWithSummary(seq, "STARTIO_NO_INVENTORY");
                    }
                }
            });

            // Guarda de timeout de carga (por si no llega ninguna respuesta)
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (seq == requestSeq && pendingShow != null && !startioShowing) {
                        startioLoading = false;
                        failWithSummary(seq, "STARTIO_LOAD_TIMEOUT");
                    }
                }
            }, STARTIO_LOAD_TIMEOUT_MS);
        } catch (Throwable t) {
            startioLoading = false;
            startioLoaded = false;
            startioAd = null;
            Log.e(TAG, "Start.io load exception: " + t.getMessage());
            failWithSummary(seq, "STARTIO_LOAD_ERROR");
        }
    }

    /**
     * Start.io is marked as showing before showAd, so the global timeout sees an ad on screen and
     * waits instead of failing the request. The reward decision is made in adHidden.
     */
    private static void showStartioAd(final int seq) {
        final StartAppAd ad = startioAd;
        if (ad == null) {
            failWithSummary(seq, "STARTIO_NO_AD");
            return;
        }
        try {
            // Marcar "mostrándose" ANTES de showAd.
            startioShowing = true;
            lastServedNetwork = "Start.io";
            // Fuente primaria de recompensa (evento limpio).
            ad.setVideoListener(new VideoListener() {
                @Override
                public void onVideoCompleted() {
                    rewardEarnedForPending = true;
                }
            });

            boolean shown = ad.showAd(new AdDisplayListener() {
                @Override
                public void adHidden(Ad ad) {
                    // The shown ad cannot be reused, so the slot is cleared and a new preload
                    // starts before the request is resolved.
                    startioShowing = false;
                    startioLoaded = false;
                    startioAd = null;   // anuncio consumido
                    preloadStartioAd(); // dejar el siguiente anuncio listo
                    // For a stale request only the timing is reset. Whichever path took over the
                    // request decides its outcome.
                    if (seq != requestSeq) {
                        startioShowStartMs = 0L;
                        return;
                    }
                    RewardCallback cb = pendingShow;
                    pendingShow = null;
                    pendingActivity = null;
                    // Time on screen since adDisplayed. Example: displayed at uptime 100 000 and
                    // hidden at 112 500 gives 12 500 ms, which is at least 10 000, so the reward
                    // is granted even without onVideoCompleted; hidden at 105 000 gives 5 000 ms,
                    // so the request ends as a dismissal unless the video completed.
                    long watchedMs = startioShowStartMs > 0L
                            ? SystemClock.uptimeMillis() - startioShowStartMs : 0L;
                    startioShowStartMs = 0L;
                    // Fuente primaria: onVideoCompleted. Respaldo: el anuncio estuvo en
                    // pantalla al menos STARTIO_MIN_WATCH_MS → contar como visualizado.
                    boolean rewarded = rewardEarnedForPending
                            || watchedMs >= STARTIO_MIN_WATCH_MS;
                    if (rewarded && !rewardEarnedForPending) {
                        Log.i(TAG, "Start.io sin onVideoCompleted; contado por visionado (" + watchedMs + " ms)");
                    }
                    // Cleared here, so the next Start.io show starts without a reward.
                    rewardEarnedForPending = false;
                    if (cb == null) return;
                    if (rewarded) {
                        cb.onRewarded();
                    } else {
                        cb.onDismissedWithoutReward();
                    }
                }

                @Override
                public void adDisplayed(Ad ad) {
                    startioShowStartMs = SystemClock.uptimeMillis();
                }

                @Override
                public void adClicked(Ad ad) { }

                @Override
                public void adNotDisplayed(Ad ad) {
                    startioShowing = false;
                    startioLoaded = false;
                    startioAd = null;
                    startioShowStartMs = 0L;
                    Log.e(TAG, "Start.io show NOT DISPLAYED");
                    preloadStartioAd();
                    if (seq == requestSeq && pendingShow != null) {
                        failWithSummary(seq, "STARTIO_NOT_DISPLAYED");
                    }
                }
            });

            // Ya mostrándose (showAd true): el timeout global no debe cortarlo.
            if (shown) {
                cancelLoadTimeout();
            }

            // Si el SDK reporta que ni siquiera se pudo mostrar, tratarlo como fallo limpio.
            if (!shown) {
                startioShowing = false;
                startioLoaded = false;
                startioAd = null;
                Log.e(TAG, "Start.io showAd devolvió false");
                if (seq == requestSeq && pendingShow != null) {
                    failWithSummary(seq, "STARTIO_NOT_DISPLAYED");
                }
            }
        } catch (Throwable t) {
            startioShowing = false;
            startioLoaded = false;
            startioAd = null;
            Log.e(TAG, "Start.io show exception: " + t.getMessage());
            if (seq == requestSeq && pendingShow != null) {
                failWithSummary(seq, "STARTIO_SHOW_ERROR");
            }
        }
    }

    /**
     * Returns every network flag, error and note to its initial state and destroys the cached
     * Zenvovel ad, so init() can start the SDKs again. pendingShow, requestSeq and any posted
     * runnables are not changed.
     */
    public static void destroy() {
        initialized = false;

        startioInitialized = false;
        startioInitFailed = false;
        startioInitWatchdogPosted = false;
        startioLoaded = false;
        startioLoading = false;
        startioShowing = false;
        startioAd = null;
        startioInitError = null;
        startioLoadError = null;

        unityInitialized = false;
        unityInitFailed = false;
        unityInitWatchdogPosted = false;
        unityLoaded = false;
        unityLoading = false;
        unityShowing = false;
        unityLoadSeq = -1;
        unityInitError = null;
        unityLoadError = null;

        zenvovelInitialized = false;
        zenvovelInitFailed = false;
        zenvovelInitWatchdogPosted = false;
        zenvovelLoaded = false;
        zenvovelLoading = false;
        zenvovelShowing = false;
        zenvovelRewarded = false;
        zenvovelLoadSeq = -1;
        zenvovelShowSeq = -1;
        zenvovelInitError = null;
        zenvovelLoadError = null;
        if (zenvovelAd != null) {
            try { zenvovelAd.destroy(); } catch (Throwable ignored) {}
            zenvovelAd = null;
        }

        unityNote = null;
        zenvovelNote = null;
        startioNote = null;
        lastServedNetwork = null;
    }
}
