/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.utils;

import android.view.View;

/** View helpers. */
public final class h {

    private h() {}

    /** Attached to a window and shown. */
    public static boolean g(View v) {
        return v != null && v.isAttachedToWindow() && v.isShown();
    }

    /** Drawing order depth of a view. */
    public static float d(View v) {
        return v == null ? 0f : v.getZ();
    }
}
