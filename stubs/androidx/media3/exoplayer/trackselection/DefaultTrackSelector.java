/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

public final class DefaultTrackSelector {
    private Parameters parameters;

    public DefaultTrackSelector(Context context, Parameters parameters, AdaptiveTrackSelection.Factory factory) {
        this.parameters = parameters;
    }

    public Parameters getParameters() { return parameters; }

    public void setParameters(Parameters.Builder builder) { parameters = builder.build(); }

    public static final class Parameters {
        public final int maxVideoWidth, maxVideoHeight;

        private Parameters(int w, int h) {
            maxVideoWidth = w;
            maxVideoHeight = h;
        }

        public Builder buildUpon() {
            Builder b = new Builder(null);
            b.maxW = maxVideoWidth;
            b.maxH = maxVideoHeight;
            return b;
        }

        public static final class Builder {
            private int maxW = Integer.MAX_VALUE, maxH = Integer.MAX_VALUE;

            public Builder(Context context) {}

            /**
             * Both adaptiveness flags are dropped, and only the maximum video size survives
             * build(), whereas Media3's Parameters keep every setting.
             */
            public Builder setAllowVideoMixedMimeTypeAdaptiveness(boolean allow) { return this; }
            public Builder setAllowVideoNonSeamlessAdaptiveness(boolean allow) { return this; }
            public Builder clearVideoSizeConstraints() { maxW = Integer.MAX_VALUE; maxH = Integer.MAX_VALUE; return this; }
            public Builder setMaxVideoSize(int w, int h) { maxW = w; maxH = h; return this; }
            public Parameters build() { return new Parameters(maxW, maxH); }
        }
    }
}
