/*
 * Stand-in for AndroidX Media3's ExoPlayer: served, but a video renderer is not rebuilt:
 * prepare() opens the media URL with the configured headers on a worker thread and reports
 * READY when it answers (with the duration of an ended HLS playlist), or an error otherwise.
 * Position advances with the clock while playing, and a known duration ends in ENDED. No frame
 * is drawn.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {

    public static final class Builder {
        private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {}
        /**
         * Renderers, track selector, audio attributes, noisy handling, bandwidth meter and load
         * control are ignored here, while Media3 applies each. Only the media source factory
         * reaches the player.
         */
        public Builder setRenderersFactory(DefaultRenderersFactory f) { return this; }
        public Builder setMediaSourceFactory(MediaSource.Factory f) { mediaSourceFactory = f; return this; }
        public Builder setTrackSelector(DefaultTrackSelector s) { return this; }
        public Builder setAudioAttributes(AudioAttributes a, boolean handleAudioFocus) { return this; }
        public Builder setHandleAudioBecomingNoisy(boolean handle) { return this; }
        public Builder setBandwidthMeter(DefaultBandwidthMeter m) { return this; }
        public Builder setLoadControl(DefaultLoadControl c) { return this; }
        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory); }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final MediaSource.Factory mediaSourceFactory;
    private MediaItem item;
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long playingSince = -1;
    private VideoSize videoSize = new VideoSize(0, 0);

    /** Reports ENDED once the position of a playing item reaches its known duration. */
    private final Runnable endCheck = new Runnable() {
        @Override public void run() {
            if (!isPlaying() || durationMs <= 0) return;
            long left = durationMs - getCurrentPosition();
            if (left > 0) { main.postDelayed(this, left); return; }
            positionMs = durationMs;
            playingSince = -1;
            setState(STATE_ENDED);
        }
    };

    private void armEndCheck() {
        main.removeCallbacks(endCheck);
        main.post(endCheck);
    }

    private ExoPlayer(MediaSource.Factory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
    }

    public void addListener(Player.Listener l) { listeners.add(l); }
    public void setVideoTextureView(TextureView view) {}
    public void setVideoScalingMode(int mode) {}
    /**
     * Stays 0x0, and onVideoSizeChanged is never sent, while Media3 reports the decoded size.
     */
    public VideoSize getVideoSize() { return videoSize; }

    public void setMediaItem(MediaItem item) {
        this.item = item;
        generation++;
        positionMs = 0;
        playingSince = -1;
        durationMs = C.TIME_UNSET;
        state = STATE_IDLE;
    }

    public void prepare() {
        if (item == null) return;
        final int gen = ++generation;
        final String url = item.uri.toString();
        // Only the timeouts, user agent and default headers of a DefaultHttpDataSource.Factory are
        // used. Any other data source factory falls back to default settings, whereas Media3 loads
        // through the given factory.
        final DefaultHttpDataSource.Factory http = mediaSourceFactory instanceof DefaultMediaSourceFactory
                && ((DefaultMediaSourceFactory) mediaSourceFactory).dataSourceFactory instanceof DefaultHttpDataSource.Factory
                ? (DefaultHttpDataSource.Factory) ((DefaultMediaSourceFactory) mediaSourceFactory).dataSourceFactory
                : new DefaultHttpDataSource.Factory();
        setState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override public void run() {
                final long[] duration = {C.TIME_UNSET};
                PlaybackException error = null;
                try {
                    duration[0] = open(url, http);
                } catch (PlaybackException e) {
                    error = e;
                }
                final PlaybackException err = error;
                main.post(new Runnable() {
                    @Override public void run() {
                        if (gen != generation) return;
                        if (err != null) {
                            state = STATE_IDLE;
                            for (Player.Listener l : listeners) l.onPlayerError(err);
                            return;
                        }
                        durationMs = duration[0];
                        if (playWhenReady) playingSince = SystemClock.elapsedRealtime();
                        setState(STATE_READY);
                        armEndCheck();
                    }
                });
            }
        }, "exo-standin").start();
    }

    /** Opens the URL; returns the length of an ended HLS playlist, or TIME_UNSET. */
    private static long open(String url, DefaultHttpDataSource.Factory http) throws PlaybackException {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(http.connectTimeoutMs);
            c.setReadTimeout(http.readTimeoutMs);
            if (http.userAgent != null) c.setRequestProperty("User-Agent", http.userAgent);
            for (Map.Entry<String, String> h : http.requestProperties.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            int code = c.getResponseCode();
            // Any status but 200, even another 2xx, fails here, while Media3's HTTP source accepts
            // the whole 2xx range.
            if (code != 200) {
                throw new PlaybackException("Response code: " + code,
                        new HttpDataSource.HttpDataSourceException("HTTP " + code, null),
                        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
            }
            double seconds = 0;
            boolean ended = false;
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            String line;
            int lines = 0;
            while ((line = r.readLine()) != null && lines++ < 100000) {
                if (line.startsWith("#EXTINF:")) {
                    String v = line.substring(8);
                    int comma = v.indexOf(',');
                    seconds += Double.parseDouble(comma >= 0 ? v.substring(0, comma) : v);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    ended = true;
                }
            }
            // For example, segments of 4.0 and 6.5 seconds followed by #EXT-X-ENDLIST give 10500
            // ms. Any other response leaves TIME_UNSET, so endCheck never reports ENDED, whereas
            // Media3 reads the length from the media itself.
            return ended ? (long) (seconds * 1000) : C.TIME_UNSET;
        } catch (PlaybackException e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
        } catch (NumberFormatException e) {
            throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED);
        } catch (Exception e) {
            throw new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private void setState(int s) {
        state = s;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(s);
    }

    public void play() {
        playWhenReady = true;
        if (state == STATE_READY && playingSince < 0) playingSince = SystemClock.elapsedRealtime();
        armEndCheck();
    }

    public void pause() {
        positionMs = getCurrentPosition();
        playingSince = -1;
        playWhenReady = false;
    }

    public void stop() {
        pause();
        generation++;
        state = STATE_IDLE;
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void seekTo(long ms) {
        positionMs = Math.max(0, ms);
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime();
        armEndCheck();
    }

    public long getCurrentPosition() {
        long p = positionMs + (playingSince >= 0 ? SystemClock.elapsedRealtime() - playingSince : 0);
        return durationMs > 0 ? Math.min(p, durationMs) : p;
    }

    public long getDuration() { return durationMs; }

    public boolean isPlaying() { return state == STATE_READY && playingSince >= 0; }
}
