package com.lanrolix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires when a scheduled event goes live (action com.lanrolix.app.EVENT_LIVE, set by
 * Notifications.scheduleEventAlarms). The settings are read again at firing time, each event is
 * notified once, and the notification opens the app on that event.
 */
public class EventAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_EVENT_LIVE = "com.lanrolix.app.EVENT_LIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (intent == null || !ACTION_EVENT_LIVE.equals(intent.getAction())) return;
            String id = intent.getStringExtra("event_id");
            if (id == null || id.isEmpty()) return;
            if (!Notifications.isEnabled(context)) return;
            int mode = Notifications.eventMode(context);
            if (mode == Notifications.MODE_OFF) return;
            if (mode == Notifications.MODE_FEATURED && !intent.getBooleanExtra("event_featured", false)) return;
            if (Notifications.markEventNotified(context, id)) return;
            String title = intent.getStringExtra("event_title");
            int code = Math.abs(id.hashCode()) % 500000 + 1000;
            Notifications.show(context, Notifications.CHANNEL_LIVE, code,
                    title == null || title.isEmpty() ? context.getString(R.string.live_now) : title,
                    context.getString(R.string.live_now),
                    Notifications.openAppIntent(context, code, "eventId", id));
        } catch (Throwable ignored) {}
    }
}
