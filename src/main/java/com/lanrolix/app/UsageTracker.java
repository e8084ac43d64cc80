/*
 * Accumulates foreground time in SharedPreferences. onForeground stores a start stamp from
 * SystemClock.elapsedRealtime, onBackground adds the time since that stamp to a running total and
 * clears it, and the getters add an open session on the fly without writing. A stored start of 0
 * means no session is open, so repeated onForeground or onBackground calls change nothing. A stamp
 * that this process did not store was left by one that never reached onBackground (killed in the
 * foreground, or before a reboot restarted the clock), so onForeground replaces it.
 */
package com.lanrolix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Cronómetro de tiempo de uso de la app.
 * Cuenta el tiempo entre {@link #onForeground} y {@link #onBackground},
 * guardado en SharedPreferences.
 */
public final class UsageTracker {

    private static final String PREFS_NAME = "lanrolix_prefs";
    private static final String KEY_USAGE_TOTAL_MS    = "usage_total_ms";
    private static final String KEY_SESSION_START_MS  = "usage_session_start_ms";

    /** Set by this process's first onForeground; a stamp found before that is stale. */
    private static boolean stampedByThisProcess;

    private UsageTracker() {}

    /** Llamar al pasar a primer plano. */
    public static void onForeground(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long alreadyRunning = prefs.getLong(KEY_SESSION_START_MS, 0L);
            // Start only when no stamp of this process is stored, so a second onForeground keeps
            // the earlier start instead of losing time.
            if (alreadyRunning == 0L || !stampedByThisProcess) {
                // Arrancar cronómetro
                prefs.edit().putLong(KEY_SESSION_START_MS, SystemClock.elapsedRealtime()).apply();
            }
            stampedByThisProcess = true;
        } catch (Throwable ignored) {}
    }

    /** Llamar al pasar a segundo plano. */
    public static void onBackground(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long sessionStart = prefs.getLong(KEY_SESSION_START_MS, 0L);
            if (sessionStart == 0L) return; // no había sesión activa
            // Example: start 10000, now 70000 adds 60000 ms to the total.
            long elapsed = SystemClock.elapsedRealtime() - sessionStart;
            long total   = prefs.getLong(KEY_USAGE_TOTAL_MS, 0L) + elapsed;
            // A negative sum is stored as 0.
            if (total < 0L) total = 0L;
            // Total and cleared stamp go in one edit, so they are written together.
            prefs.edit()
                    .putLong(KEY_USAGE_TOTAL_MS, total)
                    .putLong(KEY_SESSION_START_MS, 0L)
                    .apply();
        } catch (Throwable ignored) {}
    }

    /** Tiempo total acumulado (incluye sesión activa en curso). */
    public static long getTotalMs(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long accumulated  = prefs.getLong(KEY_USAGE_TOTAL_MS, 0L);
            long sessionStart = prefs.getLong(KEY_SESSION_START_MS, 0L);
            // An open session is counted live but not saved, so this getter has no side effects.
            long current      = sessionStart != 0L
                    ? SystemClock.elapsedRealtime() - sessionStart : 0L;
            return Math.max(0L, accumulated + current);
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** Tiempo de la sesión actual en curso (0 si no hay sesión activa). */
    public static long getSessionMs(Context ctx) {
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            long sessionStart = prefs.getLong(KEY_SESSION_START_MS, 0L);
            if (sessionStart == 0L) return 0L;
            return Math.max(0L, SystemClock.elapsedRealtime() - sessionStart);
        } catch (Throwable ignored) {
            return 0L;
        }
    }
}
