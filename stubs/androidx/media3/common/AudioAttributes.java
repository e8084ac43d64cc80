/* Stand-in for AndroidX Media3 (not served here); the video renderer is not rebuilt. */
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();
}
