/* Stand-in for androidx.javascriptengine, not served here; it hands on to Mozilla Rhino. */
package androidx.javascriptengine;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/** A JavaScript global scope of its own. */
public class JavaScriptIsolate {

    private final Scriptable scope;

    JavaScriptIsolate() {
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }
}
