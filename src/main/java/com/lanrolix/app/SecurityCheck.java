/*
 * Decides whether the app runs in a modified or inspected environment. It ORs a signature check
 * with root, debugger and emulator heuristics, and can then show a block screen. The root and
 * emulator checks each count independent groups of evidence and need at least two groups to return
 * true. The first verdict is stored in a static field, so a change in the environment later in the
 * process is not seen.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;

/**
 * SecurityCheck — detección de entornos sospechosos (firma no oficial, root,
 * debugger, emulador).
 *
 *  - Root y emulador exigen al menos dos señales cada uno.
 *  - Todas las llamadas están envueltas en try/catch; si un detector falla,
 *    NO cuenta como detección positiva.
 *  - El resultado se cachea por proceso.
 */
public final class SecurityCheck {

    // Rutas típicas usadas por `su`.
    private static final String[] SU_PATHS = {
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            "/su/bin/su",
            "/system/app/Superuser.apk",
    };

    // Directorios/archivos típicos de Magisk. Un SOLO hit NO basta para un
    // veredicto, pero sí computa como señal.
    private static final String[] MAGISK_PATHS = {
            "/sbin/.magisk",
            "/cache/.disable_magisk",
            "/data/adb/magisk",
            "/data/adb/modules",
            "/dev/.magisk_unblock",
    };

    // Paquetes de gestores de root (señal secundaria).
    private static final String[] ROOT_PACKAGES = {
            "com.topjohnwu.magisk",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.kingroot.kinguser",
            "com.kingo.root",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot",
    };

    /**
     * Boxed so that null can mean the verdict is not yet computed.
     */
    private static Boolean cachedTampered = null;

    private SecurityCheck() {
        // No instanciable
    }

    /**
     * Devuelve true si la firma no es la oficial o si el entorno parece
     * root / debugger / emulador. Cualquier excepción se considera como
     * "no tampered".
     */
    public static boolean isTampered(Context context) {
        if (cachedTampered != null) {
            return cachedTampered;
        }
        boolean result = false;
        try {
            // The checks short-circuit, so with an unofficial signature the root, debugger and
            // emulator probes never run.
            if (!SignatureCheck.isOfficial(context) || isRooted(context)
                    || isDebuggerAttached() || isEmulator()) {
                result = true;
            }
        } catch (Throwable t) {
        }
        // A false verdict, including one caused by a throwable, is cached too and never retried.
        cachedTampered = Boolean.valueOf(result);
        return result;
    }

    /**
     * Si detecta tampering, muestra la pantalla de bloqueo y devuelve true.
     */
    public static boolean blockIfTampered(Activity activity) {
        // Returns true only after the block screen has been shown, so the caller can stop its own
        // setup.
        if (!isTampered(activity)) {
            return false;
        }
        SignatureCheck.showBlockScreen(activity);
        return true;
    }

    /**
     * Counts up to four groups: test-keys build tags, any su path, any path from the second list,
     * and any installed package from the list. Each group adds at most one, however many of its
     * entries match.
     */
    private static int rootSignals(Context context) {
        int hits = 0;
        try {
            String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys")) {
                hits++;
            }
        } catch (Throwable ignored) {}
        try {
            boolean suHit = false;
            for (String p : SU_PATHS) {
                if (new File(p).exists()) { suHit = true; break; }
            }
            if (suHit) hits++;
        } catch (Throwable ignored) {}
        try {
            boolean magiskHit = false;
            for (String p : MAGISK_PATHS) {
                if (new File(p).exists()) { magiskHit = true; break; }
            }
            if (magiskHit) hits++;
        } catch (Throwable ignored) {}
        // Paquetes de gestores de root instalados.
        try {
            if (context != null) {
                PackageManager pm = context.getPackageManager();
                for (String pkg : ROOT_PACKAGES) {
                    try {
                        // An absent package makes this call throw. The per-package catch keeps the
                        // loop going.
                        ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                        if (info != null) {
                            hits++;
                            break;
                        }
                    } catch (Throwable ignored) {
                        // no instalado: seguir
                    }
                }
            }
        } catch (Throwable ignored) {}
        return hits;
    }

    private static boolean isRooted(Context context) {
        try {
            // Tags with test-keys alone give 1, which is not rooted; adding one existing su path
            // gives 2, which is rooted.
            return rootSignals(context) >= 2;
        } catch (Throwable ignored) {}
        return false;
    }

    private static boolean isDebuggerAttached() {
        try {
            // Also true while the process is waiting for a debugger to attach.
            return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Counts up to five groups: fingerprint, model, manufacturer, hardware and product. Each group
     * adds one hit at most.
     */
    private static int emulatorSignals() {
        int hits = 0;
        try {
            String fp = Build.FINGERPRINT;
            // The substring "unknown" anywhere in the fingerprint is enough for this group's hit.
            if (fp != null && (fp.startsWith("generic") || fp.contains("generic")
                    || fp.contains("unknown") || fp.startsWith("google/sdk_gphone"))) {
                hits++;
            }
        } catch (Throwable ignored) {}
        try {
            String model = Build.MODEL;
            if (model != null && (model.contains("google_sdk") || model.contains("Emulator")
                    || model.contains("Android SDK"))) {
                hits++;
            }
        } catch (Throwable ignored) {}
        try {
            String mf = Build.MANUFACTURER;
            if (mf != null && mf.contains("Genymotion")) {
                hits++;
            }
        } catch (Throwable ignored) {}
        try {
            String hw = Build.HARDWARE;
            if (hw != null && (hw.contains("goldfish") || hw.contains("ranchu")
                    || hw.contains("vbox86"))) {
                hits++;
            }
        } catch (Throwable ignored) {}
        try {
            String prod = Build.PRODUCT;
            // A product matching several of these words still counts once. A product containing
            // "sdk" plus a hardware match gives 2, so isEmulator returns true.
            if (prod != null && (prod.contains("sdk") || prod.contains("google_sdk")
                    || prod.contains("emulator") || prod.contains("simulator"))) {
                hits++;
            }
        } catch (Throwable ignored) {}
        return hits;
    }

    private static boolean isEmulator() {
        try {
            return emulatorSignals() >= 2;
        } catch (Throwable ignored) {}
        return false;
    }
}
