/* Stand-in for AndroidX Media3 (not served here); the video renderer is not rebuilt. */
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
