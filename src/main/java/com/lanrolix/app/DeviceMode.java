/*
 * Stores the first-run device choice in SharedPreferences and routes to the matching home screen.
 * setDevice writes the code and its label together. hasChoice only checks that a code exists. isTv
 * compares it with "tv", so any other code, or none, counts as phone. goHome uses isTv to pick
 * TvActivity or MainActivity.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** The device the user chose on first run ("phone" or "tv"), kept in prefs "lanrolix_prefs". */
public final class DeviceMode {

    private static final String PREFS = "lanrolix_prefs";
    private static final String KEY_DEVICE = "device_mode";
    private static final String KEY_LABEL = "device_label";

    private DeviceMode() {}

    public static boolean hasChoice(Context c) {
        // Mode 0 is Context.MODE_PRIVATE; every method here opens the same file the same way.
        return c.getSharedPreferences(PREFS, 0).contains(KEY_DEVICE);
    }

    public static boolean isTv(Context c) {
        return "tv".equals(c.getSharedPreferences(PREFS, 0).getString(KEY_DEVICE, null));
    }

    public static void setDevice(Context c, String code, String label) {
        c.getSharedPreferences(PREFS, 0).edit()
                .putString(KEY_DEVICE, code).putString(KEY_LABEL, label).apply();
    }

    public static String getLabel(Context c) {
        String label = c.getSharedPreferences(PREFS, 0).getString(KEY_LABEL, null);
        // A stored label wins. Without one, the resource string is chosen by device type, and the
        // phone string is used when no choice exists.
        if (label != null) return label;
        return c.getString(isTv(c) ? R.string.device_tv : R.string.device_phone);
    }

    /** Opens the home screen of the chosen device and closes the caller. */
    public static void goHome(Activity from) {
        Class<?> target = isTv(from) ? TvActivity.class : MainActivity.class;
        Intent i = new Intent(from, target);
        // If the target is already in the task, the activities above it are cleared.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        from.startActivity(i);
        from.finish();
        UiPolish.fadeTransition(from);
    }
}
