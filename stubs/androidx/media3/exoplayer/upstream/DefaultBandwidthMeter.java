/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.exoplayer.upstream;

import android.content.Context;

public final class DefaultBandwidthMeter {
    private DefaultBandwidthMeter() {}

    public static final class Builder {
        public Builder(Context context) {}
        public Builder setInitialBitrateEstimate(long bitrate) { return this; }
        public DefaultBandwidthMeter build() { return new DefaultBandwidthMeter(); }
    }
}
