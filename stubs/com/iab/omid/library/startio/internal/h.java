/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.internal;

import android.content.Context;

/** Holds the application context the SDK was activated with. */
public final class h {

    private static final h INSTANCE = new h();
    private Context context;

    public static h b() { return INSTANCE; }

    public Context a() { return context; }
}
