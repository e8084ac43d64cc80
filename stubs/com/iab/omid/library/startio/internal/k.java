/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.internal;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Receives the omid-native:// messages a web ad sends. */
public final class k {

    private static final List<Uri> received = new ArrayList<Uri>();

    private k() {}

    public static synchronized void b(Uri uri) { received.add(uri); }
}
