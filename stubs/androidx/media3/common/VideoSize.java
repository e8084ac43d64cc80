/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.common;

public final class VideoSize {
    public final int width, height;
    public final float pixelWidthHeightRatio;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.pixelWidthHeightRatio = 1f;
    }
}
