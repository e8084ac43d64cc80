/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.attestation;

import android.content.Context;

/** Whether web views of this app may be wrapped for measurement. */
public final class c {

    private final boolean enabled;

    private c(boolean enabled) { this.enabled = enabled; }

    /** Enabled once the SDK has a context. */
    public static c a(Context context) { return new c(context != null); }

    public boolean b() { return enabled; }
}
