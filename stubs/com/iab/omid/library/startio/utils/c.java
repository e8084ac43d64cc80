/* Stand-in for a piece of the Open Measurement SDK, which no registry here serves: only the members the project's OMID files call. */
package com.iab.omid.library.startio.utils;

import org.json.JSONObject;

/** JSON helpers for view states. */
public final class c {

    private c() {}

    /** A view state: its position and size. */
    public static JSONObject a(int x, int y, int width, int height) {
        JSONObject o = new JSONObject();
        try {
            o.put("x", x);
            o.put("y", y);
            o.put("width", width);
            o.put("height", height);
        } catch (Exception ignored) {}
        return o;
    }

    /** Adds the device description to a state. */
    public static void a(JSONObject state, JSONObject device) {
        try { state.put("deviceInfo", device); } catch (Exception ignored) {}
    }

    /** True when the two states are the same (so nothing new needs publishing). */
    public static boolean h(JSONObject a, JSONObject b) {
        if (a == null || b == null) return a == b;
        return a.toString().equals(b.toString());
    }
}
