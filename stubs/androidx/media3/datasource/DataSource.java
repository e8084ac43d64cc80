/* Stand-in for AndroidX Media3 (not served here); the video renderer is not rebuilt. */
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {}
}
