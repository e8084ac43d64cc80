/* Stand-in for AndroidX Media3 (not served here); the video renderer is not rebuilt. */
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean isAvailable() { return false; }
}
