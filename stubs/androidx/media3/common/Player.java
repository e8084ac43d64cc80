/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1, STATE_BUFFERING = 2, STATE_READY = 3, STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int state) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onPlayerError(PlaybackException error) {}
    }
}
