/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.exoplayer.source;

public interface MediaSource {
    interface Factory {}
}
