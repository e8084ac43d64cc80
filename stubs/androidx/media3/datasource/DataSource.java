/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {}
}
