/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.jsexecutor.webview;

import android.webkit.WebView;

/** Runs the measurement script in a web view. */
public abstract class c {

    /** Stops: the page is left blank. */
    public void a() {
        WebView w = b();
        if (w != null) w.loadUrl("about:blank");
    }

    protected abstract WebView b();
}
