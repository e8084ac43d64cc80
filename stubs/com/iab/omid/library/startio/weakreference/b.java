/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.weakreference;

import java.lang.ref.WeakReference;

/** A weak reference to a view. */
public class b extends WeakReference<Object> {

    public b(Object referent) { super(referent); }
}
