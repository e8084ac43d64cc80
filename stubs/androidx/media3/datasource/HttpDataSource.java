/* Stand-in for AndroidX Media3 (not served here); the video renderer is not rebuilt. */
package androidx.media3.datasource;

import java.io.IOException;

public interface HttpDataSource extends DataSource {
    class HttpDataSourceException extends IOException {
        public HttpDataSourceException(String message, Throwable cause) { super(message, cause); }
    }
}
