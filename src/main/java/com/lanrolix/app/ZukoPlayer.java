/*
 * Plays a stream URL through a Media3 ExoPlayer into a TextureView and reports progress to a
 * Listener, mostly by posting to the main thread. Each playUrl call resets the session state and
 * increments generation. It then either starts ExoPlayer at once, or posts resolveVariant to a
 * background HandlerThread, which fetches the master playlist, picks a variant that has segments
 * and posts startExo back to the main thread. The start timeout, ExoPlayer load errors and the
 * end of a live stream share a budget of three re-resolutions before reportError or reportEnded
 * fires, at most once per generation; a video on demand that ends reports onStopped. Resize modes
 * are applied as a scale Matrix on the view, and quality choices as a height cap on the track
 * selector.
 */
package com.lanrolix.app;

import android.content.Context;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;
import android.view.View;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.decoder.ffmpeg.FfmpegLibrary;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;

/**
 * Meant to be driven from the main thread. Every async result checks the generation it captured
 * against the current one, so work from an earlier playUrl is dropped.
 */
public class ZukoPlayer {

    /**
     * Callbacks for the UI. onBuffering always receives 0 from the code here. onQualitiesAvailable
     * only fires with two or more heights, sorted from highest to lowest. onQualityFallback fires
     * when a manually chosen height is dropped back to Auto after a load error.
     */
    public interface Listener {
        void onPlaying();
        void onBuffering(int percent);
        void onError(String message);
        void onStopped();
        default void onVideoSize(int width, int height) {}
        default void onQualitiesAvailable(java.util.List<Integer> heights) {}
        default void onQualityFallback() {}
    }

    /**
     * Used as both the connect timeout and the read timeout for the playlist GETs done during
     * resolution and quality fetching.
     */
    private static final int RESOLVE_TIMEOUT_MS = 6000;
    /**
     * Number of tries in one resolveVariant call. After each failed try the thread sleeps for
     * RESOLVE_RETRY_GAP_MS, including after the last one, so a full failure sleeps 3 × 1.2 s = 3.6
     * s on top of the HTTP time.
     */
    private static final int RESOLVE_ATTEMPTS = 3;
    private static final long RESOLVE_RETRY_GAP_MS = 1200L;
    /**
     * How long a session may go without reaching READY before timeoutCheck acts. startExo re-arms
     * it, so time spent resolving does not count.
     */
    private static final long START_TIMEOUT_MS = 45000L;
    /**
     * A single counter shared by the timeout, STATE_ENDED and load-error paths. For example, one
     * timeout plus two load errors uses up the whole budget.
     */
    private static final int MAX_AUTO_RERESOLVE = 3;

    /**
     * Sent both by httpGet and by ExoPlayer's data source, so the playlist requests and the
     * segment requests carry the same User-Agent.
     */
    public static final String BROWSER_UA =
            "Mozilla/5.0 (Linux; Android 12; Redmi Note 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    /**
     * Decides whether the embed page's referer is forwarded for this URL. An empty referer always
     * gives false. A few hosts match, either exactly or by a dotted suffix, and so does a referer
     * that contains either of two fragments. If the URL fails to parse, host stays empty and only
     * the referer test can succeed.
     */
    private static boolean needsReferer(String url, String referer) {
        if (referer == null || referer.isEmpty()) return false;
        String host = "";
        try {
            if (url != null && !url.isEmpty()) {
                try {
                    java.net.URL u = new java.net.URL(url);
                    String h = u.getHost();
                    if (h != null) host = h.toLowerCase();
                } catch (Throwable ignored) {}
            }
            if (host.equals("fhlsport956.cdq805neth.xyz")) return true;
            // The leading dot means only subdomains match, not the bare domain.
            if (host.endsWith(".3xstm2.one")) return true;
            if (host.equals("streamas16.pfa5108facial.xyz")) return true;
            // Lowercased so the fragment test ignores case.
            String ref = referer.toLowerCase();
            return ref.contains("fut0news") || ref.contains("fawanews");
        } catch (Throwable t) {
            return false;
        }
    }

    private final Context context;
    private volatile Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Fixed at construction. It selects the buffer sizes, the initial bitrate estimate and the
     * adaptive track selection settings. It also turns off the custom transform scaling and the
     * layout watching, so VOD video is never re-scaled by computeTransformScale.
     */
    private final boolean vodMode;

    /**
     * Created lazily by ensurePlayer and set back to null by release. Most public methods check it
     * for null.
     */
    private ExoPlayer player;
    private volatile DefaultTrackSelector trackSelector;
    /**
     * Kept so startExo can replace the default Referer request header before each prepare.
     */
    private DefaultHttpDataSource.Factory dataSourceFactory;
    private TextureView videoView;
    /**
     * URL of the current session. The timeout, end-of-stream and load-error paths re-resolve this
     * URL.
     */
    private String url;
    /**
     * Decided once per session in playUrl. startExo and fetchEventQualities use it; resolveVariant
     * always fetches without it.
     */
    private volatile String referer;
    /**
     * One-shot flag set by playUrlVod. playUrl reads it and then clears it, so the forced referer
     * applies to that single call.
     */
    private volatile boolean forceReferer = false;
    /**
     * Incremented by each playUrl. Runnables capture the value and do nothing once it has moved
     * on.
     */
    private volatile int generation = 0;
    private volatile boolean started = false;
    /**
     * Set by the first reportError or reportEnded of a generation. It blocks any further report
     * and also stops posted startExo runnables from running.
     */
    private volatile boolean errorReported = false;
    private volatile boolean released = false;
    /**
     * Stays false while resolveVariant is still working. Until then timeoutCheck only polls and
     * does not spend the re-resolve budget.
     */
    private volatile boolean resolveDone = false;
    private volatile int autoReresolveCount = 0;

    /**
     * Last failure category: "master", "empty", "timeout" or "exo", or null. buildErrorMessage
     * uses it to choose the user-facing text.
     */
    private volatile String failKind = null;

    /**
     * Allows one fallback per session in which the unresolved master URL is handed straight to
     * ExoPlayer after resolution fails.
     */
    private volatile boolean directMasterTried = false;
    private volatile String lastDiag = "";

    /**
     * Starting bandwidth guess for the first variant choice: 20 Mbit/s in VOD mode, 5 Mbit/s for
     * live.
     */
    private static final long VOD_INITIAL_BITRATE_ESTIMATE = 20_000_000L;
    private static final long INITIAL_BITRATE_ESTIMATE = 5_000_000L;
    /**
     * VOD buffers 60 to 120 s and starts after 3 s, or after 8 s following a rebuffer. Live
     * buffers 20 to 40 s and starts after 1 s, or 5 s after a rebuffer.
     */
    private static final int VOD_MIN_BUFFER_MS = 60_000;
    private static final int VOD_MAX_BUFFER_MS = 120_000;
    private static final int VOD_BUFFER_FOR_PLAYBACK_MS = 3_000;
    private static final int VOD_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 8_000;
    private static final int LIVE_MIN_BUFFER_MS = 20_000;
    private static final int LIVE_MAX_BUFFER_MS = 40_000;
    private static final int LIVE_BUFFER_FOR_PLAYBACK_MS = 1_000;
    private static final int LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;
    /**
     * Read cap for playlist bodies. The check runs before each write, so up to one more 4096-byte
     * chunk can be kept: 65535 bytes read plus a 4096-byte chunk gives 69631.
     */
    private static final int MAX_PLAYLIST_BYTES = 65536;

    /**
     * Values outside 0 to 3 passed to setResizeMode are treated as RESIZE_FIT.
     */
    public static final int RESIZE_FIT = 0;
    public static final int RESIZE_FILL = 1;
    public static final int RESIZE_ZOOM = 2;
    public static final int RESIZE_STRETCH = 3;
    /**
     * Set when playUrl hides the view. onReady consumes it to fade the video in, and a resize
     * animation clears it because the animation then controls alpha.
     */
    private boolean fadeVideoPending = false;
    private int resizeMode = RESIZE_FIT;
    /**
     * Last scale applied, or recorded while the view had no size. A resize animation starts from
     * these values.
     */
    private float curTransformSx = 1f, curTransformSy = 1f;
    /**
     * Prevents adding a second layout listener to the same view. A new view gets its own listener.
     */
    private TextureView layoutListenerView = null;
    private android.animation.ValueAnimator resizeAnim = null;
    /**
     * Zero means Auto, with no height cap. playUrl resets it to 0 for every session.
     */
    private volatile int manualMaxHeight = 0;
    /**
     * Replaced as a whole and never changed in place. getAvailableHeights hands out copies.
     */
    private volatile java.util.List<Integer> availableHeights = new java.util.ArrayList<>();
    private volatile boolean qualityFallbackNotified = false;
    /**
     * Rolling diagnostic text, trimmed to the last 6000 characters. All access is synchronized on
     * it because log runs on several threads.
     */
    private final StringBuilder diagLog = new StringBuilder();

    /**
     * Background threads for the blocking HTTP work. They are created lazily by the getters below
     * and stopped by release.
     */
    private android.os.HandlerThread resolveThread;
    private android.os.Handler resolveHandler;
    private android.os.HandlerThread qualitiesThread;
    private android.os.Handler qualitiesHandler;

    /**
     * Synchronized so concurrent callers share one thread. It recreates the thread when release
     * has stopped it, or when it is no longer alive, so a player reused after release gets a fresh
     * looper.
     */
    private synchronized android.os.Handler getResolveHandler() {
        if (resolveThread == null || !resolveThread.isAlive()) {
            resolveThread = new android.os.HandlerThread("ZukoResolve");
            resolveThread.start();
            resolveHandler = new android.os.Handler(resolveThread.getLooper());
        }
        return resolveHandler;
    }

    /**
     * Same lazy creation as getResolveHandler, on a separate thread, so a slow quality fetch does
     * not delay resolution.
     */
    private synchronized android.os.Handler getQualitiesHandler() {
        if (qualitiesThread == null || !qualitiesThread.isAlive()) {
            qualitiesThread = new android.os.HandlerThread("ZukoQualities");
            qualitiesThread.start();
            qualitiesHandler = new android.os.Handler(qualitiesThread.getLooper());
        }
        return qualitiesHandler;
    }

    /**
     * Base time for the relative timestamps in log, reset by playUrl.
     */
    private long diagStartMs;

    /**
     * Runs on the main thread. It does nothing once the session is playing, has reported, or has
     * been released.
     */
    private final Runnable timeoutCheck = new Runnable() {
        @Override public void run() {
            if (released || started || errorReported) return;
            if (!resolveDone) {
                // Resolution can take longer than the 45 s window: three tries of two GETs with 6
                // s timeouts, plus the sleeps. So it polls again every 15 s instead of charging
                // the budget.
                mainHandler.postDelayed(timeoutCheck, 15000L);
                return;
            }
            if (autoReresolveCount < MAX_AUTO_RERESOLVE) {
                autoReresolveCount++;
                failKind = "timeout";
                log("TIMEOUT " + (START_TIMEOUT_MS / 1000)
                        + " s sin READY: re-resolviendo (" + autoReresolveCount + "/" + MAX_AUTO_RERESOLVE + ")");
                notifyBuffering();
                // Re-resolves the session URL even when the session started in direct mode. If
                // that URL is a media playlist, resolveVariant just returns it.
                resolveAndPlay(url, generation);
                // resolveAndPlay does not arm the check itself. This keeps the timeout alive in
                // case resolution stalls, and startExo re-arms it when playback is started again.
                mainHandler.postDelayed(timeoutCheck, START_TIMEOUT_MS);
            } else {
                log("TIMEOUT: sin READY tras re-resolver");
                reportError(buildErrorMessage(), generation);
            }
        }
    };

    /**
     * Defaults to live mode.
     */
    public ZukoPlayer(Context context, Listener listener) {
        this(context, listener, false);
    }

    public ZukoPlayer(Context context, Listener listener, boolean vodMode) {
        // Only the application context is stored, so no Activity passed in is held.
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.vodMode = vodMode;
    }

    /**
     * A null argument is ignored and the previous listener stays.
     */
    public void setListener(Listener l) {
        if (l != null) this.listener = l;
    }

    /**
     * True from the first READY of the current session until the next playUrl or stopNow.
     */
    public boolean isStarted() { return started; }

    public String getUrl() { return url; }

    /**
     * Zero or negative means Auto. The cap is applied at once if a track selector exists. playUrl
     * resets it, so a value set before a session starts does not carry over.
     */
    public void setQuality(int maxHeight) {
        this.manualMaxHeight = (maxHeight <= 0) ? 0 : maxHeight;
        applyQualityParams();
    }

    public int getQuality() {
        return manualMaxHeight;
    }

    /**
     * Empty until fetchEventQualities has found at least two heights for the current session.
     */
    public java.util.List<Integer> getAvailableHeights() {
        try { return new java.util.ArrayList<>(availableHeights); } catch (Throwable t) { return new java.util.ArrayList<>(); }
    }

    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * If the mode is unchanged and a player exists, only the transform is re-applied, which is
     * useful after the view has changed size. Without a player the mode is only stored:
     * ensurePlayer picks it up through applyResizeScalingMode, and the transform follows on the
     * next size change.
     */
    public void setResizeMode(int mode, boolean animate) {
        try {
            if (mode < RESIZE_FIT || mode > RESIZE_STRETCH) mode = RESIZE_FIT;
            if (mode == resizeMode && player != null) {
                applyResizeTransform();
                return;
            }
            resizeMode = mode;
            if (player == null) return;
            if (!animate || videoView == null) {
                applyResizeModeInternal(mode);
                return;
            }
            animateResizeModeChange(mode);
        } catch (Throwable ignored) {}
    }

    /**
     * FILL and ZOOM use the crop-to-fill scaling mode. FIT and STRETCH use plain fit.
     */
    private void applyResizeScalingMode() {
        try {
            if (player == null) return;
            if (resizeMode == RESIZE_FILL || resizeMode == RESIZE_ZOOM) {
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            } else {
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Sets the mode field, the player's scaling mode and the view transform together, so all three
     * stay consistent.
     */
    private void applyResizeModeInternal(int mode) {
        try {
            resizeMode = mode;
            applyResizeScalingMode();
            applyResizeTransform();
        } catch (Throwable ignored) {}
    }

    /**
     * A TextureView draws its buffer stretched to the view bounds, so these per-axis factors
     * restore or change the aspect ratio. For a 1920x1080 video (ratio 1.778) in a 2400x1080 view
     * (ratio 2.222): FIT gives sx 0.8, sy 1. FILL gives sx 1, sy 1.25, cropping top and bottom.
     * ZOOM multiplies both by 1.25, giving sx 1.25, sy 1.5625. STRETCH always gives 1 and 1.
     */
    private float[] computeTransformScale(int mode) {
        float sx = 1f, sy = 1f;
        try {
            if (vodMode || mode == RESIZE_STRETCH) return new float[]{ sx, sy };
            ExoPlayer p = player;
            if (p == null || videoView == null) return new float[]{ sx, sy };
            VideoSize vs = p.getVideoSize();
            int vw = vs != null ? vs.width : 0;
            int vh = vs != null ? vs.height : 0;
            int W = videoView.getWidth();
            int H = videoView.getHeight();
            // Until the video size and the view size are known, the identity scale is used.
            if (vw <= 0 || vh <= 0 || W <= 0 || H <= 0) return new float[]{ sx, sy };

            // Accounts for non-square pixels. For example, 1440x1080 with a pixel ratio of 1.333
            // gives a display ratio of 1.778, the same as 1920x1080.
            float par = vs.pixelWidthHeightRatio > 0 ? vs.pixelWidthHeightRatio : 1f;
            float videoAr = ((float) vw * par) / (float) vh;
            float viewAr = (float) W / (float) H;

            if (videoAr <= 0 || viewAr <= 0) return new float[]{ sx, sy };

            if (mode == RESIZE_FILL || mode == RESIZE_ZOOM) {
                if (viewAr >= videoAr) sy = viewAr / videoAr;
                else sx = videoAr / viewAr;
                if (mode == RESIZE_ZOOM) {
                    sx *= 1.25f;
                    sy *= 1.25f;
                }
            } else {
                if (viewAr >= videoAr) sx = videoAr / viewAr;
                else sy = viewAr / videoAr;
            }
        } catch (Throwable ignored) {}
        return new float[]{ sx, sy };
    }

    /**
     * Re-applies the transform whenever the view's width or height changes. Layouts that only move
     * the view are skipped. Not used in VOD mode.
     */
    private void watchVideoViewLayout(TextureView tv) {
        try {
            if (tv == null || vodMode || layoutListenerView == tv) return;
            layoutListenerView = tv;
            tv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                    int ol, int ot, int onr, int ob) {
                    if ((r - l) == (onr - ol) && (b - t) == (ob - ot)) return;
                    applyResizeTransform();
                }
            });
        } catch (Throwable ignored) {}
    }

    private void applyResizeTransform() {
        try {
            if (videoView == null) return;
            float[] s = computeTransformScale(resizeMode);
            applyTransform(s[0], s[1]);
        } catch (Throwable ignored) {}
    }

    /**
     * The scale pivots on the view centre, so bars or cropping are split evenly on both sides.
     * When the view is not laid out yet, the values are only recorded for later.
     */
    private void applyTransform(float sx, float sy) {
        try {
            if (videoView == null) return;

            int W = videoView.getWidth();
            int H = videoView.getHeight();
            if (W <= 0 || H <= 0) {
                curTransformSx = sx;
                curTransformSy = sy;
                return;
            }
            Matrix m = new Matrix();
            m.setScale(sx, sy, W / 2f, H / 2f);
            videoView.setTransform(m);
            curTransformSx = sx;
            curTransformSy = sy;
        } catch (Throwable t) {
        }
    }

    /**
     * Runs a 300 ms animation that blends the scale from the current transform to the target. At
     * the halfway point it switches the scaling mode. The view's alpha dips to 1 - 0.45 × sin(π/2)
     * = 0.55 at the midpoint. Any exception jumps straight to the target mode.
     */
    private void animateResizeModeChange(final int toMode) {
        try {
            // Cancelling the previous animation fires its end listener, which restores alpha and
            // applies the transform of the mode already stored.
            if (resizeAnim != null) {
                resizeAnim.cancel();
                resizeAnim = null;
            }

            // The animation now owns alpha, and its end listener sets it back to 1, so a pending
            // READY fade is dropped.
            fadeVideoPending = false;
            try { videoView.animate().cancel(); } catch (Throwable ignored) {}

            final float fromSx = curTransformSx;
            final float fromSy = curTransformSy;
            final float[] target = computeTransformScale(toMode);
            final float toSx = target[0], toSy = target[1];
            // A one-element array so the inner listener can change the flag.
            final boolean[] switched = { false };

            android.animation.ValueAnimator anim =
                    android.animation.ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(300);
            anim.setInterpolator(new android.view.animation.DecelerateInterpolator());
            anim.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(android.animation.ValueAnimator a) {
                    try {
                        float v = (float) a.getAnimatedValue();
                        if (!switched[0] && v >= 0.5f) {
                            switched[0] = true;
                            // This also applies the target transform once, but the interpolated
                            // transform set a few lines later replaces it in the same frame.
                            applyResizeModeInternal(toMode);
                        }
                        float sx = fromSx + (toSx - fromSx) * v;
                        float sy = fromSy + (toSy - fromSy) * v;
                        applyTransform(sx, sy);
                        float alpha = 1f - 0.45f * (float) Math.sin(v * Math.PI);
                        if (videoView != null) videoView.setAlpha(alpha);
                    } catch (Throwable ignored) {}
                }
            });
            anim.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(android.animation.Animator an) {
                    try {
                        // Cleared only if this animation is still the current one, so a newer
                        // animation is not forgotten.
                        if (resizeAnim == anim) resizeAnim = null;
                        if (videoView != null) videoView.setAlpha(1f);
                        // Recomputes the final transform in case the view or video size changed
                        // during the animation.
                        applyResizeTransform();
                    } catch (Throwable ignored) {}
                }
            });
            resizeAnim = anim;
            anim.start();
        } catch (Throwable t) {
            applyResizeModeInternal(toMode);
        }
    }

    /**
     * Zero clears the size constraints. Otherwise the width cap is 3840, so in practice only the
     * height limits the choice: setQuality(720) allows tracks up to 3840x720.
     */
    private void applyQualityParams() {
        try {
            DefaultTrackSelector ts = trackSelector;
            if (ts == null) return;
            DefaultTrackSelector.Parameters.Builder b = ts.getParameters().buildUpon();
            if (manualMaxHeight <= 0) {
                b.clearVideoSizeConstraints();
            } else {
                int mh = manualMaxHeight;
                b.setMaxVideoSize(3840, mh);
            }
            ts.setParameters(b);
            log("Calidad: " + (manualMaxHeight <= 0 ? "Auto" : (manualMaxHeight + "p")));
        } catch (Throwable t) {
            log("Calidad: no se pudo aplicar: " + safeMessage(t));
        }
    }

    /**
     * Fetches the playlist on the qualities thread, using the referer held when the task runs.
     * Fewer than two heights means nothing is reported. The result is applied on the main thread
     * only if the same session is still active.
     */
    private void fetchEventQualities(final String masterUrl, final int gen) {
        try {
            getQualitiesHandler().post(new Runnable() {
                @Override public void run() {
                    String body = httpGet(masterUrl, referer);
                    final java.util.List<Integer> heights = parseMasterHeights(body);
                    if (heights == null || heights.size() < 2) return;
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (released || gen != generation || errorReported) return;
                            availableHeights = heights;
                            log("Calidades del evento: " + heights);
                            try { listener.onQualitiesAvailable(new java.util.ArrayList<>(heights)); } catch (Throwable ignored) {}
                        }
                    });
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Returns the distinct heights from the RESOLUTION attributes of the master playlist, highest
     * first. A media playlist, one containing #EXTINF, yields an empty list. For example,
     * "RESOLUTION=1280x720,CODECS=..." contributes 720.
     */
    private static java.util.List<Integer> parseMasterHeights(String body) {
        java.util.List<Integer> out = new java.util.ArrayList<>();
        try {
            if (body == null || body.isEmpty()) return out;
            if (body.contains("#EXTINF")) return out;
            java.util.TreeSet<Integer> set = new java.util.TreeSet<>();
            String[] lines = body.split("\\r?\\n");
            for (String line0 : lines) {
                String line = line0 == null ? "" : line0.trim();
                if (!line.startsWith("#EXT-X-STREAM-INF:")) continue;
                int key = line.indexOf("RESOLUTION=");
                if (key < 0) continue;
                // The first 'x' after the key separates width from height. The key text itself
                // contains no 'x'.
                int x = line.indexOf('x', key);
                if (x < 0) continue;
                int j = x + 1;
                int digLen = 0;
                while (j < line.length() && Character.isDigit(line.charAt(j))) { j++; digLen++; }
                if (digLen <= 0) continue;
                try {
                    // A digit run too long for an int fails to parse, and that line is skipped.
                    int h = Integer.parseInt(line.substring(x + 1, j));
                    if (h > 0) set.add(h);
                } catch (Throwable ignored) {}
            }
            Integer[] arr = set.toArray(new Integer[0]);
            // The TreeSet is ascending, so reading it backwards gives {360, 720, 1080} → [1080,
            // 720, 360].
            for (int i = arr.length - 1; i >= 0; i--) out.add(arr[i]);
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * URLs are cut back to their host before the text reaches logcat or the buffer. The timestamp
     * shows tenths of a second: 12345 ms becomes "[+12.3s]".
     */
    private void log(String msg) {
        String clean = redactUrls(msg);
        long rel = SystemClock.elapsedRealtime() - diagStartMs;
        try { android.util.Log.d("ZukoPlayer", clean); } catch (Throwable ignored) {}
        synchronized (diagLog) {
            diagLog.append("[+").append(rel / 1000).append('.')
                   .append((rel % 1000) / 100).append("s] ").append(clean).append('\n');
            // Drops the oldest characters so only the most recent 6000 are kept.
            if (diagLog.length() > 6000) diagLog.delete(0, diagLog.length() - 6000);
        }
    }

    private String buildDiag(PlaybackException e, String playedUrl) {
        String host = "";
        try { if (playedUrl != null) { java.net.URI u = new java.net.URI(playedUrl);
            String h = u.getHost(); if (h != null) host = " @" + h; } } catch (Throwable ignored) {}
        StringBuilder full = new StringBuilder();
        full.append("ExoPlayer errorCode=").append(e.errorCode)
            .append(" (").append(exoCodeName(e.errorCode)).append(")").append(host);
        if (e.getMessage() != null)
            full.append(" msg=").append(redactUrls(e.getMessage()));
        Throwable c = e.getCause();
        while (c != null) {
            full.append(" | causa: ").append(c.getClass().getName());
            if (c.getMessage() != null) full.append(": ").append(redactUrls(c.getMessage()));
            c = c.getCause();
        }
        try { android.util.Log.e("ZukoPlayer", full.toString()); } catch (Throwable ignored) {}
        Throwable root = null;
        c = e.getCause();
        while (c != null) { root = c; c = c.getCause(); }
        String s;
        if (root != null) {
            s = root.getClass().getSimpleName();
            if (root.getMessage() != null && !root.getMessage().isEmpty())
                s += ": " + root.getMessage();
        } else {
            s = e.getMessage() != null ? e.getMessage() : "";
        }
        s = stripUrls(s);
        if (s.length() > 110) s = s.substring(0, 110) + "\u2026";
        String head = "Exo " + e.errorCode + " " + exoCodeName(e.errorCode) + host;
        return s.isEmpty() ? head : head + " \u00b7 " + s;
    }

    /**
     * Replaces the whole URL, host included, with "[url]". Null gives an empty string.
     */
    private static String stripUrls(String s) {
        if (s == null) return "";
        try { return s.replaceAll("https?://\\S+", "[url]"); } catch (Throwable t) { return s; }
    }

    /**
     * Codes that are not listed fall back to "Exo" followed by the number.
     */
    private static String exoCodeName(int c) {
        switch (c) {
            case PlaybackException.ERROR_CODE_TIMEOUT: return "TIMEOUT";
            case PlaybackException.ERROR_CODE_IO_UNSPECIFIED: return "IO_UNSPECIFIED";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED: return "IO_NETWORK_CONNECTION_FAILED";
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: return "IO_NETWORK_CONNECTION_TIMEOUT";
            case PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE: return "IO_INVALID_HTTP_CONTENT_TYPE";
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: return "IO_BAD_HTTP_STATUS";
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND: return "IO_FILE_NOT_FOUND";
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION: return "IO_NO_PERMISSION";
            case PlaybackException.ERROR_CODE_IO_CLEARTEXT_NOT_PERMITTED: return "IO_CLEARTEXT_NOT_PERMITTED";
            case PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE: return "IO_READ_POSITION_OUT_OF_RANGE";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED: return "PARSING_CONTAINER_MALFORMED";
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED: return "PARSING_MANIFEST_MALFORMED";
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: return "PARSING_CONTAINER_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED: return "PARSING_MANIFEST_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED: return "DECODER_INIT_FAILED";
            case PlaybackException.ERROR_CODE_DECODING_FAILED: return "DECODING_FAILED";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES: return "DECODING_FORMAT_EXCEEDS_CAPABILITIES";
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED: return "DECODING_FORMAT_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED: return "AUDIO_TRACK_INIT_FAILED";
            case PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED: return "AUDIO_TRACK_WRITE_FAILED";
            case PlaybackException.ERROR_CODE_DRM_SCHEME_UNSUPPORTED: return "DRM_SCHEME_UNSUPPORTED";
            case PlaybackException.ERROR_CODE_DRM_PROVISIONING_FAILED: return "DRM_PROVISIONING_FAILED";
            case PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED: return "DRM_LICENSE_ACQUISITION_FAILED";
            default: return "Exo" + c;
        }
    }

    /**
     * Builds the player only once and reuses it across sessions. The data source sends the browser
     * User-Agent, uses 15 s timeouts and follows redirects that switch between http and https.
     * With the extension mode ON, extension decoders such as FFmpeg are kept as extra candidates,
     * and decoder fallback tries the next decoder when one fails to initialise.
     */
    private void ensurePlayer() {
        if (player != null) return;

        dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(BROWSER_UA)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true);

        MediaSource.Factory mediaSourceFactory = new DefaultMediaSourceFactory(
                dataSourceFactory,
                new DefaultExtractorsFactory());

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        renderersFactory.setEnableDecoderFallback(true);
        try { log("FFmpeg disponible: " + FfmpegLibrary.isAvailable()); } catch (Throwable ignored) {}

        // The factory arguments are: minimum time before switching up, maximum time before
        // switching down, time to retain after discarding, and bandwidth fraction. VOD switches up
        // at once and uses the whole estimate. Live waits 4 s before switching up and uses 80% of
        // it.
        trackSelector = new DefaultTrackSelector(context,
                new DefaultTrackSelector.Parameters.Builder(context)
                        .setAllowVideoMixedMimeTypeAdaptiveness(true)
                        .setAllowVideoNonSeamlessAdaptiveness(true)
                        .build(),
                vodMode
                        ? new AdaptiveTrackSelection.Factory(0, 25000, 25000, 1.0f)
                        : new AdaptiveTrackSelection.Factory(
                                4000,
                                3000,
                                25000,
                                0.8f));

        // With false, the player does not manage audio focus itself and does not pause when the
        // headphones are unplugged.
        ExoPlayer.Builder builder = new ExoPlayer.Builder(context)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector(trackSelector)
                .setAudioAttributes(AudioAttributes.DEFAULT, false)
                .setHandleAudioBecomingNoisy(false)
                .setBandwidthMeter(new DefaultBandwidthMeter.Builder(context)
                        .setInitialBitrateEstimate(vodMode ? VOD_INITIAL_BITRATE_ESTIMATE : INITIAL_BITRATE_ESTIMATE)
                        .build());

        // Prioritising time means the duration thresholds decide loading even when the byte target
        // has been reached.
        builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        vodMode ? VOD_MIN_BUFFER_MS : LIVE_MIN_BUFFER_MS,
                        vodMode ? VOD_MAX_BUFFER_MS : LIVE_MAX_BUFFER_MS,
                        vodMode ? VOD_BUFFER_FOR_PLAYBACK_MS : LIVE_BUFFER_FOR_PLAYBACK_MS,
                        vodMode ? VOD_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS
                                : LIVE_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build());

        player = builder.build();
        // Applies any resize mode stored before the player existed.
        applyResizeScalingMode();

        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // READY can come again after each rebuffer. onReady tells the first start apart
                // from later ones.
                if (state == Player.STATE_READY) {
                    onReady();
                } else if (state == Player.STATE_BUFFERING) {
                    log("Buffering...");
                    postToMain(new Runnable() {
                        @Override public void run() { listener.onBuffering(0); }
                    });
                } else if (state == Player.STATE_ENDED) {
                    log("Fin del stream");
                    // A video on demand has simply finished, and the listener hears onStopped.
                    // For a live stream, an end is treated as a dropped feed and re-resolved while
                    // the shared budget allows.
                    if (vodMode) {
                        postToMain(new Runnable() {
                            @Override public void run() { listener.onStopped(); }
                        });
                    } else if (autoReresolveCount < MAX_AUTO_RERESOLVE) {
                        autoReresolveCount++;
                        log("Fin de stream: reintentando (" + autoReresolveCount + "/" + MAX_AUTO_RERESOLVE + ")");
                        notifyBuffering();
                        resolveAndPlay(url, generation);
                    } else {
                        reportEnded(generation);
                    }
                }
            }
            // The reported width includes the pixel aspect ratio, so the UI sees the display
            // shape: 1440 × 1.333 rounds to 1920.
            @Override public void onVideoSizeChanged(VideoSize videoSize) {
                applyResizeTransform();
                try {
                    Listener l;
                    if ((l = listener) != null && videoSize != null &&
                            videoSize.width > 0 && videoSize.height > 0) {
                        int dw = videoSize.width;
                        float par = videoSize.pixelWidthHeightRatio;
                        if (par > 0f && par != 1f) dw = Math.round(videoSize.width * par);
                        l.onVideoSize(dw, videoSize.height);
                    }
                } catch (Throwable ignored) {}
            }
            // The long cause chain goes only to the log. lastDiag keeps the compact form that
            // buildErrorMessage appends. Errors that are not load errors, or that arrive after the
            // budget is used up, are reported straight away.
            @Override public void onPlayerError(PlaybackException e) {
                String errorText = e.getClass().getSimpleName()
                        + (e.getMessage() != null ? ": " + e.getMessage() : "");
                log("ERROR ExoPlayer: " + errorText);
                Throwable cause = e.getCause();
                while (cause != null) {
                    log("Causa: " + cause.getClass().getSimpleName()
                            + (cause.getMessage() != null ? ": " + cause.getMessage() : ""));
                    cause = cause.getCause();
                }
                lastDiag = buildDiag(e, url);
                log("Diag: " + lastDiag);
                failKind = "exo";
                if (autoReresolveCount < MAX_AUTO_RERESOLVE && isLoadError(e)) {
                    autoReresolveCount++;
                    log("Error de carga: re-resolviendo (" + autoReresolveCount + "/" + MAX_AUTO_RERESOLVE + ")");
                    // At most once per session, a manually capped quality is dropped to Auto
                    // before retrying, in case the chosen variant was what failed.
                    if (manualMaxHeight > 0 && !qualityFallbackNotified) {
                        qualityFallbackNotified = true;
                        manualMaxHeight = 0;
                        applyQualityParams();
                        log("Calidad elegida no carga: vuelta a Auto");
                        postToMain(new Runnable() {
                            @Override public void run() {
                                try { listener.onQualityFallback(); } catch (Throwable ignored) {}
                            }
                        });
                    }
                    notifyBuffering();
                    resolveAndPlay(url, generation);
                    return;
                }
                reportError(buildErrorMessage(), generation);
            }
        });
    }

    /**
     * True for the listed network, timeout and parsing codes, or when any cause in the chain is an
     * IOException or HttpDataSourceException.
     */
    private boolean isLoadError(PlaybackException e) {
        try {
            int c = e.errorCode;
            if (c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
                    || c == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    || c == PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE
                    || c == PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    || c == PlaybackException.ERROR_CODE_TIMEOUT
                    || c == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                    || c == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED
                    || c == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED) {
                return true;
            }
            Throwable t = e.getCause();
            while (t != null) {
                if (t instanceof java.io.IOException
                        || t instanceof HttpDataSource.HttpDataSourceException) return true;
                t = t.getCause();
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Resolves the master playlist first and sends no referer unless needsReferer allows the one
     * given.
     */
    public void playUrl(TextureView tv, String masterUrl) {
        playUrl(tv, masterUrl, false, null);
    }

    /**
     * The direct variants skip resolution and by default also fetch the list of qualities.
     */
    public void playUrlDirect(TextureView tv, String directUrl) {
        playUrlDirect(tv, directUrl, null);
    }

    public void playUrlDirect(TextureView tv, String directUrl, String directReferer) {
        playUrlDirect(tv, directUrl, directReferer, true);
    }

    public void playUrlDirect(TextureView tv, String directUrl, String directReferer, boolean fetchEventQualities) {
        playUrl(tv, directUrl, true, directReferer, fetchEventQualities);
    }

    private void playUrl(TextureView tv, String masterUrl, boolean direct) {
        playUrl(tv, masterUrl, direct, null);
    }

    private void playUrl(TextureView tv, String masterUrl, boolean direct, String pageReferer) {
        playUrl(tv, masterUrl, direct, pageReferer, true);
    }

    /**
     * A null or empty URL is silently ignored. generation is incremented before anything else, so
     * work still running from the previous session sees the mismatch and stops.
     */
    private void playUrl(TextureView tv, String masterUrl, boolean direct, String pageReferer,
                         boolean fetchQualities) {
        if (masterUrl == null || masterUrl.isEmpty()) return;

        released = false;
        generation++;
        final int gen = generation;
        url = masterUrl;
        // The page referer is kept only when playUrlVod forced it or needsReferer accepts it. The
        // one-shot force flag is consumed here.
        referer = (forceReferer || needsReferer(masterUrl, pageReferer)) ? pageReferer : null;
        forceReferer = false;
        videoView = tv;
        watchVideoViewLayout(tv);
        started = false;
        errorReported = false;
        resolveDone = false;
        autoReresolveCount = 0;
        directMasterTried = false;
        failKind = null;
        lastDiag = "";
        try {
            if (videoView != null) {
                // Keeps the view invisible until onReady fades it in.
                videoView.setAlpha(0f);
                fadeVideoPending = true;
            }
        } catch (Throwable ignored) {}
        // The quality cap, the available heights and the fallback flag all start fresh with each
        // session.
        manualMaxHeight = 0;
        applyQualityParams();
        availableHeights = new java.util.ArrayList<>();
        qualityFallbackNotified = false;
        synchronized (diagLog) { diagLog.setLength(0); }
        diagStartMs = SystemClock.elapsedRealtime();
        log("Reproduciendo (generación " + gen + ")..."
                + (direct ? " [directo, sin resolver]" : "")
                + ((pageReferer != null && !pageReferer.isEmpty()) ? " [con Referer del embed]" : ""));
        log("User-Agent: navegador (Chrome/Android)");

        try {
            ensurePlayer();
            if (videoView != null) player.setVideoTextureView(videoView);
        } catch (Throwable t) {
            // When the player cannot be built, the session fails at once through the normal
            // single-report path.
            log("ERROR al arrancar: " + safeMessage(t));
            failKind = "exo";
            reportError("No se pudo iniciar el reproductor: " + safeMessage(t), gen);
            return;
        }

        // Stops the previous media before the new one is prepared.
        try { if (player != null) player.stop(); } catch (Throwable ignored) {}

        postToMain(new Runnable() {
            @Override public void run() { try { listener.onBuffering(0); } catch (Throwable ignored) {} }
        });

        // Removing first keeps exactly one pending check per player.
        mainHandler.removeCallbacks(timeoutCheck);
        mainHandler.postDelayed(timeoutCheck, START_TIMEOUT_MS);

        // Direct mode counts as already resolved, so the timeout applies from the start.
        if (direct) {
            resolveDone = true;
            startExo(masterUrl, gen);
            if (fetchQualities) fetchEventQualities(masterUrl, gen);
            return;
        }

        resolveAndPlay(masterUrl, gen);
    }

    /**
     * On success, startExo is posted to the main thread if the session is still current. The first
     * failure in a session tries the raw master URL in ExoPlayer. A second failure reports an
     * error. If posting to the thread fails, that is treated as a master failure.
     */
    private void resolveAndPlay(final String masterUrl, final int gen) {
        try {
            getResolveHandler().post(new Runnable() {
                @Override public void run() {
                    final String playUrl = resolveVariant(masterUrl, gen);
                    if (playUrl == null) {
                        // A superseded or released session ends quietly.
                        if (gen != generation || released) return;
                        if (!directMasterTried) {
                            directMasterTried = true;
                            resolveDone = true;
                            lastDiag = "Resolución fallida, probando master directo";
                            log("Resolución fallida: master directo a ExoPlayer");
                            mainHandler.post(new Runnable() {
                                @Override public void run() {
                                    if (released || gen != generation || errorReported) return;
                                    startExo(masterUrl, gen);
                                }
                            });
                        } else {
                            resolveDone = true;
                            // Called from the resolve thread. reportError hands delivery to the
                            // main thread through postToMain.
                            reportError(buildErrorMessage(), gen);
                        }
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (released || gen != generation || errorReported) return;
                            resolveDone = true;
                            startExo(playUrl, gen);
                        }
                    });
                }
            });
        } catch (Throwable t) {
            log("ERROR al resolver: " + safeMessage(t));
            failKind = "master";
            resolveDone = true;
            reportError(buildErrorMessage(), gen);
        }
    }

    /**
     * Each try fetches the master without a referer. An empty reply sets "master"; a reply
     * containing #EXTINF is already a media playlist and is used as it is; no absolute variant URL
     * sets "empty". A variant is accepted only if its own body contains #EXTINF. Each try first
     * checks that the session is still current.
     */
    private String resolveVariant(String masterUrl, int gen) {
        for (int attempt = 1; attempt <= RESOLVE_ATTEMPTS; attempt++) {
            if (gen != generation || released) return null;
            log("Resolviendo master, intento " + attempt + "/" + RESOLVE_ATTEMPTS);
            String body = httpGet(masterUrl);
            if (body == null || body.isEmpty()) {
                failKind = "master";
                log("Master sin respuesta (intento " + attempt + ")");
                sleepQuietly(RESOLVE_RETRY_GAP_MS);
                continue;
            }
            if (body.contains("#EXTINF")) {
                log("Master ya es lista de medios, se usa directo");
                return masterUrl;
            }
            String v = extractVariantUrl(body);
            if (v == null) {
                failKind = "empty";
                log("Master sin variante (intento " + attempt + ")");
                sleepQuietly(RESOLVE_RETRY_GAP_MS);
                continue;
            }
            log("Variante encontrada, verificando segmentos...");
            String vBody = httpGet(v);
            if (vBody != null && vBody.contains("#EXTINF")) {
                log("Variante verificada: trae segmentos");
                return v;
            }
            failKind = "empty";
            log("Variante vacía o sin respuesta (intento " + attempt + ")");
            sleepQuietly(RESOLVE_RETRY_GAP_MS);
        }
        log("Resolución fallida tras " + RESOLVE_ATTEMPTS + " intentos");
        return null;
    }

    private String extractVariantUrl(String master) {
        try {
            String[] lines = master.split("\\r?\\n");
            for (String line0 : lines) {
                String line = line0 == null ? "" : line0.trim();
                if ((line.startsWith("http://") || line.startsWith("https://"))
                        && line.toLowerCase().endsWith(".m3u8")) {
                    return line;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Returns the trimmed UTF-8 body only for HTTP 200. Any other status, or an exception, gives
     * null. An empty body gives an empty string.
     */
    private String httpGet(String urlStr) {
        return httpGet(urlStr, null);
    }

    private String httpGet(String urlStr, String pageReferer) {
        java.net.HttpURLConnection c = null;
        java.io.InputStream in = null;
        try {
            c = (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
            c.setConnectTimeout(RESOLVE_TIMEOUT_MS);
            c.setReadTimeout(RESOLVE_TIMEOUT_MS);
            c.setRequestProperty("User-Agent", BROWSER_UA);
            if (pageReferer != null && !pageReferer.isEmpty()) {
                c.setRequestProperty("Referer", pageReferer);
            }
            c.setInstanceFollowRedirects(true);
            c.connect();
            int code = c.getResponseCode();
            log("HTTP " + code + " en resolución");
            if (code != 200) return null;
            in = c.getInputStream();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int total = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                if (total >= MAX_PLAYLIST_BYTES) break;
                out.write(buf, 0, n);
                total += n;
            }
            String s = out.toString("UTF-8");
            return s == null ? "" : s.trim();
        } catch (Throwable t) {
            log("HTTP fallo: " + t.getClass().getSimpleName());
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (c != null) c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /**
     * An interrupt is swallowed and the sleep just ends early.
     */
    private void sleepQuietly(long ms) {
        try { Thread.sleep(ms); } catch (Throwable ignored) {}
    }

    /**
     * Runs on the main thread. A fresh map is set each time, so a session without a referer also
     * clears the header left by an earlier one. Re-arming the timeout here starts the 45 s window
     * from prepare.
     */
    private void startExo(String playUrl, int gen) {
        try {
            if (player == null) ensurePlayer();
            if (videoView != null) player.setVideoTextureView(videoView);
            try {
                if (dataSourceFactory != null) {
                    java.util.Map<String, String> h = new java.util.HashMap<>();
                    if (referer != null && !referer.isEmpty()) {
                        h.put("Referer", referer);
                    }
                    dataSourceFactory.setDefaultRequestProperties(h);
                }
            } catch (Throwable ignored) {}
            player.setMediaItem(MediaItem.fromUri(Uri.parse(playUrl)));
            player.prepare();
            player.play();
            log("prepare() + play()");
            mainHandler.removeCallbacks(timeoutCheck);
            mainHandler.postDelayed(timeoutCheck, START_TIMEOUT_MS);
        } catch (Throwable t) {
            log("ERROR al arrancar ExoPlayer: " + safeMessage(t));
            failKind = "exo";
            reportError(buildErrorMessage(), gen);
        }
    }

    /**
     * Points a running player at a new view, for example after the UI was rebuilt. If playback had
     * already started, onPlaying is sent again so the UI can leave its loading state. It does not
     * fade the view in.
     */
    public void reattach(TextureView tv) {
        if (tv == null || player == null || released) return;
        videoView = tv;
        watchVideoViewLayout(tv);
        try { player.setVideoTextureView(tv); } catch (Throwable ignored) {}
        applyResizeTransform();
        if (started) {
            postToMain(new Runnable() {
                @Override public void run() {
                    try { listener.onPlaying(); } catch (Throwable ignored) {}
                }
            });
        }
    }

    /**
     * onPlaying is posted on every READY, including after rebuffering. The fade-in and
     * SharedPlayer.noteVideoStarted happen only for the first READY after a reset of started.
     */
    private void onReady() {
        boolean firstStart = !started;
        started = true;
        mainHandler.removeCallbacks(timeoutCheck);
        log("READY - reproduciendo");
        if (fadeVideoPending) {
            fadeVideoPending = false;
            try {
                if (videoView != null) videoView.animate().alpha(1f).setDuration(400).start();
            } catch (Throwable ignored) {}
        }
        if (firstStart) {
            try { SharedPlayer.noteVideoStarted(); } catch (Throwable ignored) {}
        }
        postToMain(new Runnable() {
            @Override public void run() { listener.onPlaying(); }
        });
    }

    /**
     * Messages are checked in this order: no network, an .flv URL, then the failKind category,
     * then a generic text. The short diagnostic, when present, is appended.
     */
    private String buildErrorMessage() {
        String msg;
        if (!isNetworkAvailable()) {
            msg = "Sin conexión a internet. Revisa tu Wi-Fi o tus datos móviles e inténtalo de nuevo.";
        } else if (url != null && url.toLowerCase().contains(".flv")) {
            msg = "Este canal es FLV y el reproductor actual no lo soporta. Prueba con otro canal.";
        } else if ("master".equals(failKind)) {
            msg = "El servidor del canal no respondió. Puede estar caído o sin señal en este momento. Inténtalo de nuevo.";
        } else if ("empty".equals(failKind)) {
            msg = "El canal llegó sin señal (lista vacía). Inténtalo de nuevo en un momento.";
        } else if ("timeout".equals(failKind)) {
            msg = "El canal tardó demasiado en responder. Inténtalo de nuevo.";
        } else {
            msg = "No se pudo reproducir el canal en vivo. El servidor no respondió como se esperaba. Revisa tu conexión e inténtalo de nuevo.";
        }
        if (lastDiag != null && !lastDiag.isEmpty()) {
            msg += "\n\nDiag: " + lastDiag;
        }
        return msg;
    }

    private void notifyBuffering() {
        postToMain(new Runnable() {
            @Override public void run() { try { listener.onBuffering(0); } catch (Throwable ignored) {} }
        });
    }

    /**
     * Shares the errorReported guard with reportError, so once the end is reported no later error
     * is delivered for this generation. The end is delivered through onError.
     */
    private void reportEnded(int gen) {
        if (errorReported || gen != generation) return;
        errorReported = true;
        mainHandler.removeCallbacks(timeoutCheck);
        log("Fin del stream tras reintentos");
        postToMain(new Runnable() {
            @Override public void run() {
                try { listener.onError("La transmisión terminó. Si el evento sigue en vivo, toca Reintentar."); }
                catch (Throwable ignored) {}
            }
        });
    }

    /**
     * May be called from the resolve thread. Only the first call per generation goes through, and
     * delivery is posted to the main thread.
     */
    private void reportError(final String message, int gen) {
        if (errorReported || gen != generation) return;
        errorReported = true;
        mainHandler.removeCallbacks(timeoutCheck);
        log("Error final: " + message);
        postToMain(new Runnable() {
            @Override public void run() { listener.onError(message); }
        });
    }

    /**
     * Treats the network as available when the service is missing or the query throws, so the
     * message falls through to the other categories.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) {
            return true;
        }
    }

    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        if (m != null) return redactUrls(m);
        return t.getClass().getSimpleName();
    }

    private static String redactUrls(String s) {
        if (s == null) return null;
        try {
            return s.replaceAll("(https?://[^/\\s\"']+)[^\\s\"']*", "$1/...");
        } catch (Throwable t) {
            return s;
        }
    }

    /**
     * Nothing new is posted after release. Runnables already queued still run.
     */
    private void postToMain(Runnable r) {
        if (!released) mainHandler.post(r);
    }

    /**
     * Forces the referer for this call, skips resolution and fetches qualities. It does not change
     * vodMode, which was fixed at construction.
     */
    public void playUrlVod(TextureView tv, String url, String referer) {
        forceReferer = true;
        playUrl(tv, url, true, referer, true);
    }

    /**
     * Returns 0 while there is no player.
     */
    public long getPositionMs() {
        try { ExoPlayer p = player; return p != null ? p.getCurrentPosition() : 0L; }
        catch (Throwable t) { return 0L; }
    }

    /**
     * Returns -1 while there is no player. Otherwise it passes on ExoPlayer's value, which is
     * C.TIME_UNSET when the duration is unknown.
     */
    public long getDurationMs() {
        try { ExoPlayer p = player; return p != null ? p.getDuration() : -1L; }
        catch (Throwable t) { return -1L; }
    }

    /**
     * Posted to the main thread, with negative positions clamped to 0.
     */
    public void seekToMs(final long positionMs) {
        mainHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    if (player != null && !released) player.seekTo(Math.max(0L, positionMs));
                } catch (Throwable ignored) {}
            }
        });
    }

    public void play()  { try { if (player != null && !released) player.play();  } catch (Throwable t) {} }
    /**
     * Because started is cleared, the next READY counts as a first start again and repeats the
     * fade check and noteVideoStarted.
     */
    public void stopNow() {
        // Detener el render del video y resetear el flag started. The new generation drops a
        // resolution still in flight, and the start timeout goes with it.
        started = false;
        generation++;
        mainHandler.removeCallbacks(timeoutCheck);
        try { if (player != null && !released) player.stop(); } catch (Throwable t) {}
    }
    public void pause() { try { if (player != null && !released) player.pause(); } catch (Throwable t) {} }
    public boolean isPlaying() { try { return player != null && player.isPlaying(); } catch (Throwable t) { return false; } }

    /**
     * Skipped only when already released with no player left. A later playUrl clears released, and
     * ensurePlayer and the handler getters rebuild what was torn down here.
     */
    public void release() {
        if (released && player == null) return;
        released = true;
        mainHandler.removeCallbacks(timeoutCheck);
        try {
            if (player != null) {
                // Detaches the surface before the player is released.
                try { player.setVideoTextureView(null); } catch (Throwable ignored) {}
                player.release();
            }
        } catch (Throwable ignored) {}
        player = null;
        videoView = null;

        try {
            if (resolveThread != null) {
                // quitSafely lets messages that are already due finish. A resolve loop that is
                // running sees released at its next try and returns.
                resolveThread.quitSafely();
                resolveThread = null;
                resolveHandler = null;
            }
        } catch (Throwable ignored) {}
        try {
            if (qualitiesThread != null) {
                qualitiesThread.quitSafely();
                qualitiesThread = null;
                qualitiesHandler = null;
            }
        } catch (Throwable ignored) {}
    }
}
