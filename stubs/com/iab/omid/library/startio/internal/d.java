/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Registry of the ad sessions. */
public final class d {

    private static final d INSTANCE = new d();
    private final ArrayList<com.iab.omid.library.startio.adsession.a> sessions = new ArrayList<com.iab.omid.library.startio.adsession.a>();

    public static d c() { return INSTANCE; }

    /** All sessions. */
    public synchronized Collection<com.iab.omid.library.startio.adsession.a> a() {
        return Collections.unmodifiableList(new ArrayList<com.iab.omid.library.startio.adsession.a>(sessions));
    }

    /** Sessions that are running (every registered one here). */
    public Collection<com.iab.omid.library.startio.adsession.a> b() { return a(); }
}
