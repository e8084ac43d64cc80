/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.webviewclient;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Wraps a web view's client: omid-native:// loads are taken, everything else goes on. */
public class b extends WebViewClient {

    private final WebViewClient inner;

    public b(WebViewClient inner) { this.inner = inner; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (a.a(request.getUrl().toString())) return true;
        return inner != null && inner.shouldOverrideUrlLoading(view, request);
    }
}
