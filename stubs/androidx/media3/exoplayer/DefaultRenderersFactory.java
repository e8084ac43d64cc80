/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.exoplayer;

import android.content.Context;

public class DefaultRenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_ON = 1;

    public DefaultRenderersFactory(Context context) {}

    public DefaultRenderersFactory setExtensionRendererMode(int mode) { return this; }

    public DefaultRenderersFactory setEnableDecoderFallback(boolean enable) { return this; }
}
