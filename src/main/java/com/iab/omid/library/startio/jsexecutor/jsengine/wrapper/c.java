/*
 * Wraps a JavaScriptSandbox so that each a() call creates a new isolate inside type a, and
 * a(String) asks the sandbox whether a feature is supported.
 */
package com.iab.omid.library.startio.jsexecutor.jsengine.wrapper;

import androidx.javascriptengine.JavaScriptSandbox;

public class c {

    private final JavaScriptSandbox a;

    c(JavaScriptSandbox sandbox) {
        this.a = sandbox;
    }

    public a a() {
        return new a(a.createIsolate());
    }

    public boolean a(String feature) {
        return a.isFeatureSupported(feature);
    }
}
