/*
 * Keeps a WebView in a weakreference.b holder, which b() reads back as a WebView; a() runs the
 * superclass cleanup before clearing that holder.
 */
package com.iab.omid.library.startio.jsexecutor.webview;

import android.webkit.WebView;

public class a extends c {

    private final com.iab.omid.library.startio.weakreference.b a;

    public a(WebView webView) {
        a = new com.iab.omid.library.startio.weakreference.b(webView);
    }

    @Override
    public void a() {
        super.a();

        a.clear();
    }

    @Override
    protected WebView b() {
        return (WebView) a.get();
    }

}
