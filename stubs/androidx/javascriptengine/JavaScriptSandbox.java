/* Stand-in for androidx.javascriptengine, not served here; it hands on to Mozilla Rhino. */
package androidx.javascriptengine;

/** A sandbox that makes isolates, each a Rhino scope. */
public class JavaScriptSandbox {

    public JavaScriptIsolate createIsolate() {
        return new JavaScriptIsolate();
    }

    /** No optional feature of the Android sandbox is offered. */
    public boolean isFeatureSupported(String feature) {
        return false;
    }
}
