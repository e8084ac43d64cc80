/* Stand-in for AndroidX Media3: served, but its player is a video renderer, which is not rebuilt. */
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /** The request settings that the stand-in player uses when it opens a media URL. */
    public static final class Factory implements DataSource.Factory {
        public String userAgent;
        public int connectTimeoutMs = 8000, readTimeoutMs = 8000;
        public boolean allowCrossProtocolRedirects;
        public final Map<String, String> requestProperties = new HashMap<>();

        public Factory setUserAgent(String ua) { userAgent = ua; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }

        public Factory setDefaultRequestProperties(Map<String, String> props) {
            requestProperties.clear();
            if (props != null) requestProperties.putAll(props);
            return this;
        }
    }
}
