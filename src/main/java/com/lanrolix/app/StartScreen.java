package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The screen the app opens on: "home" (default) or "events", from pref "start_screen" in
 * "lanrolix_prefs". Applied once per process.
 */
public final class StartScreen {

    static final String KEY = "start_screen";
    private static boolean applied;

    private StartScreen() {}

    static boolean wantsEvents(Context c) {
        return "events".equals(c.getSharedPreferences("lanrolix_prefs", 0).getString(KEY, "home"));
    }

    /** Phone: opens the events screen over the home screen when that is the start screen. */
    public static void applyAtStartupPhone(Activity a) {
        if (applied) return;
        applied = true;
        if (wantsEvents(a)) a.startActivity(new Intent(a, EventsActivity.class));
    }

    /** TV: true once per process when the agenda is the start screen. */
    public static boolean consumeEventsAtStartup(Activity a) {
        if (applied) return false;
        applied = true;
        return wantsEvents(a);
    }
}
