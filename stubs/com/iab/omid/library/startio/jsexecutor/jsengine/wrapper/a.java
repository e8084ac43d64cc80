/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.jsexecutor.jsengine.wrapper;

import androidx.javascriptengine.JavaScriptIsolate;

/** One isolate of the JavaScript engine that runs the measurement script. */
public class a {

    private final JavaScriptIsolate isolate;

    public a(JavaScriptIsolate isolate) { this.isolate = isolate; }
}
