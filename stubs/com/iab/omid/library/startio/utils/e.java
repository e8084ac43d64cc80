/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.utils;

import android.os.Build;

import org.json.JSONObject;

/** Device description. */
public final class e {

    private e() {}

    public static JSONObject a() {
        JSONObject o = new JSONObject();
        try {
            o.put("deviceType", Build.MANUFACTURER + "; " + Build.MODEL);
            o.put("osVersion", Integer.toString(Build.VERSION.SDK_INT));
            o.put("os", "Android");
        } catch (Exception ignored) {}
        return o;
    }
}
