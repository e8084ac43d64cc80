/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.exoplayer;

public final class DefaultLoadControl {
    private DefaultLoadControl() {}

    public static final class Builder {
        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int afterRebufferMs) { return this; }
        public Builder setPrioritizeTimeOverSizeThresholds(boolean prioritize) { return this; }
        public DefaultLoadControl build() { return new DefaultLoadControl(); }
    }
}
