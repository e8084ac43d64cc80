/*
 * Handles broadcasts along one of two paths chosen by action. The update-check action runs
 * Notifications.checkUpdateNow on a new thread while goAsync keeps the broadcast open. Every other
 * action, including a missing intent, runs Notifications.init synchronously.
 */
package com.lanrolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * MaintenanceReceiver — punto de entrada de receivers para mantenimiento.
 * UPDATE_CHECK lanza la comprobación de actualización en segundo plano;
 * cualquier otra acción delega en Notifications.init.
 *
 * Todo va envuelto en try/catch: un fallo aquí nunca tumba la app.
 */
public class MaintenanceReceiver extends BroadcastReceiver {

    /** Acción de la comprobación de actualización. */
    public static final String ACTION_UPDATE_CHECK = "com.lanrolix.app.UPDATE_CHECK";

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // A null intent gives a null action, which falls through to Notifications.init.
            String action = intent == null ? null : intent.getAction();
            if (ACTION_UPDATE_CHECK.equals(action)) {
                // Comprobación de actualización en segundo plano (sin bloquear el
                // receiver); goAsync() mantiene vivo el broadcast hasta finish().
                final PendingResult result = goAsync();
                new Thread(new Runnable() { public void run() {
                    try { Notifications.checkUpdateNow(context); }
                    catch (Throwable ignored) {}
                    finally {
                        // finish runs in finally so the broadcast is released whether the check
                        // returns or throws.
                        try { result.finish(); } catch (Throwable ignored) {}
                    }
                }}).start();
                return;
            }
            // Cualquier otra acción → Notifications.init.
            Notifications.init(context);
        } catch (Throwable ignored) {
            // Nunca propagar: un receiver que lanza podría cerrar la app.
        }
    }
}
