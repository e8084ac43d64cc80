/*
 * Manages the app's notifications: channel creation, Firebase setup and topic subscription,
 * live-event alarms and a background update check, all governed by a master switch and an event
 * mode kept in one SharedPreferences file. init and setEnabled drive the flow. When enabled they
 * subscribe to topics, rebuild event alarms and schedule the update check; disabling cancels the
 * alarms and unsubscribes. Each scheduleEventAlarms call first cancels the alarms whose request
 * codes the previous call stored, then stores the codes of the alarms it sets. Status strings
 * written during Firebase setup, token fetch and topic subscription are read back by diagnostics.
 */
package com.lanrolix.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Notifications orchestrator. Channels:
 *
 *   - eventos_en_vivo  Events: live-event alarms at liveFromMs.
 *   - agenda           Daily agenda via FCM topic subscribe.
 *   - avisos           Announcements via FCM topic subscribe.
 *   - actualizaciones  New version available (checked silently in background).
 *
 * Event notifications use exact alarms (with fallback to inexact when exact
 * alarms are not allowed). The schedule is rebuilt on refresh and when the
 * user changes the event mode. A cap (MAX_EVENT_ALARMS) limits how many
 * alarms are scheduled.
 *
 * Only two topics are subscribed: "agenda" and "avisos".
 */
public final class Notifications {

    // ---- Channels -----------------------------------------------------------

    public static final String CHANNEL_LIVE   = "eventos_en_vivo";
    public static final String CHANNEL_AGENDA = "agenda";
    public static final String CHANNEL_AVISOS = "avisos";
    public static final String CHANNEL_UPDATE = "actualizaciones";

    // ---- FCM topics ---------------------------------------------------------

    public static final String TOPIC_AGENDA = "agenda";
    /**
     * subscribeOne's split pattern names "agenda=" and "avisos=" literally, so renaming a topic
     * also means changing that pattern.
     */
    public static final String TOPIC_AVISOS = "avisos";

    // ---- Event modes --------------------------------------------------------

    public static final int MODE_OFF      = 0;
    /**
     * Any stored value other than these three is labelled and cycled like MODE_FEATURED, but
     * scheduleEventAlarms treats it like MODE_ALL, since it filters only on OFF and FEATURED.
     */
    public static final int MODE_FEATURED = 1;
    public static final int MODE_ALL      = 2;

    // ---- Prefs --------------------------------------------------------------

    private static final String PREFS = "lanrolix_prefs";
    /**
     * Absent means enabled, because isEnabled defaults to true, so a fresh install starts with
     * notifications on.
     */
    private static final String KEY_ENABLED          = "notif_enabled";
    private static final String KEY_MODE             = "notif_event_mode";
    private static final String KEY_NOTIFIED_EVENTS  = "notif_notified_events";
    private static final String KEY_NOTIFIED_UPDATE  = "notif_notified_update_code";
    private static final String KEY_LAST_UPDATE_CHECK = "notif_last_update_check";
    /**
     * Holds the request codes, as decimal strings, of the alarms set by the last
     * scheduleEventAlarms run, so cancelEventAlarms can find them later.
     */
    private static final String KEY_ALARM_CODES       = "notif_alarm_codes";
    private static final String KEY_PERMISSION_ASKED  = "notif_permission_asked";
    private static final String KEY_LAST_PUSH          = "notif_last_push_ms";
    /**
     * These status keys hold short texts such as "ok", "intentando" or "error: " followed by
     * describe output, and diagnostics prints them.
     */
    private static final String KEY_INIT_STATUS         = "notif_init_status";
    private static final String KEY_FCM_TOKEN_OK         = "notif_fcm_token_ok";
    private static final String KEY_TOPIC_STATUS          = "notif_topic_status";
    private static final String KEY_TOKEN_STATUS           = "notif_token_status";

    // ---- Limits / constants -------------------------------------------------

    /** Safety cap on the number of scheduled event alarms. */
    private static final int MAX_EVENT_ALARMS = 80;
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms. It is both the repeat interval of the update alarm and
     * the minimum gap that maybeCheckUpdateSoon requires.
     */
    private static final long UPDATE_CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000;
    /**
     * The fixed request code makes every updateCheckIntent call yield an equal PendingIntent, so
     * rescheduling replaces the repeating alarm instead of adding a second one, and
     * cancelUpdateCheck can match it.
     */
    private static final int REQ_UPDATE_CHECK = 880001;
    /**
     * A fixed notification id means a newer update notice replaces the one already shown.
     */
    private static final int ID_UPDATE        = 990001;

    private Notifications() {}

    // ---- Preferences --------------------------------------------------------

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context ctx) {
        // A failure while reading prefs is treated the same as the default, so errors never
        // silently disable notifications.
        try { return prefs(ctx).getBoolean(KEY_ENABLED, true); } catch (Throwable ignored) {}
        return true;
    }

    public static int eventMode(Context ctx) {
        try { return prefs(ctx).getInt(KEY_MODE, MODE_FEATURED); } catch (Throwable ignored) {}
        return MODE_FEATURED;
    }

    public static String eventModeLabel(Context ctx) {
        // Unknown stored values fall through to the featured label, matching cycleEventMode's
        // fallback.
        switch (eventMode(ctx)) {
            case MODE_OFF:  return "Apagado";
            case MODE_ALL:  return "Todos los eventos";
            case MODE_FEATURED:
            default:        return "Solo destacados";
        }
    }

    /** Master switch. Turning on reschedules and subscribes; turning off cancels everything. */
    public static void setEnabled(Context ctx, boolean on) {
        // apply() updates the in-memory prefs at once, so the calls below already see the new
        // value through isEnabled.
        try { prefs(ctx).edit().putBoolean(KEY_ENABLED, on).apply(); } catch (Throwable ignored) {}
        if (on) {
            // init subscribes and schedules on its own when enabled. The following calls repeat
            // that work, and each replaces prior state: alarms are cancelled before being
            // rescheduled, and the update alarm reuses one PendingIntent.
            init(ctx);
            refreshEventAlarms(ctx);
            scheduleUpdateCheck(ctx);
            subscribeTopics(ctx);
        } else {
            // Only the alarms are cancelled; the stored code set stays until the next
            // scheduleEventAlarms run overwrites it.
            cancelEventAlarms(ctx);
            cancelUpdateCheck(ctx);
            unsubscribeTopics(ctx);
        }
    }

    /** Cycles MODE_FEATURED -> MODE_ALL -> MODE_OFF -> ... and reschedules. */
    public static int cycleEventMode(Context ctx) {
        int current = eventMode(ctx);
        int next;
        switch (current) {
            case MODE_FEATURED: next = MODE_ALL; break;
            case MODE_ALL:      next = MODE_OFF; break;
            case MODE_OFF:
            default:            next = MODE_FEATURED; break;
        }
        // The mode is saved before refreshing so scheduleEventAlarms reads the new value. Moving
        // to MODE_OFF makes it cancel everything and plan nothing.
        try { prefs(ctx).edit().putInt(KEY_MODE, next).apply(); } catch (Throwable ignored) {}
        refreshEventAlarms(ctx);
        return next;
    }

    // ---- Initialization -----------------------------------------------------

    public static void init(Context ctx) {
        // Each stage has its own try, so a failed channel setup does not stop Firebase, and a
        // Firebase failure does not stop alarm scheduling.
        try { createChannels(ctx); } catch (Throwable ignored) {}
        try {
            initFirebase(ctx);
            if (isEnabled(ctx)) subscribeTopics(ctx);
        } catch (Throwable ignored) {}
        try {
            if (isEnabled(ctx)) {
                scheduleUpdateCheck(ctx);
                refreshEventAlarms(ctx);
                // Starts an immediate background check only if at least 6 hours have passed since
                // the last recorded one.
                maybeCheckUpdateSoon(ctx);
            }
        } catch (Throwable ignored) {}
    }

    private static void createChannels(Context ctx) {
        // Notification channels exist only from Android 8.0. On older versions show() uses the
        // channel-less builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Creating a channel whose id already exists does not reset its importance or the user's
        // settings, so show() can call this on every notification.
        android.app.NotificationChannel live = new android.app.NotificationChannel(
                CHANNEL_LIVE, "Eventos en vivo", NotificationManager.IMPORTANCE_HIGH);
        nm.createNotificationChannel(live);
        nm.createNotificationChannel(new android.app.NotificationChannel(
                CHANNEL_AGENDA, "Agenda del día", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new android.app.NotificationChannel(
                CHANNEL_AVISOS, "Avisos de LanroLix+", NotificationManager.IMPORTANCE_DEFAULT));
        nm.createNotificationChannel(new android.app.NotificationChannel(
                CHANNEL_UPDATE, "Actualizaciones", NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static void initFirebase(Context ctx) {
        try {
            // getInstance throws when no default app exists yet. Success means setup already
            // happened, so it is only recorded.
            FirebaseApp.getInstance();
            saveInitStatus(ctx, "ok");
            return;
        } catch (Throwable ignored) {}
        try {
            // Falls back to explicit options when no default app is present. Any failure here is
            // stored as an "error: …" init status.
            FirebaseOptions options = new FirebaseOptions.Builder()
                    .setApiKey("YOUR_API_KEY")
                    .setApplicationId("YOUR_APPLICATION_ID")
                    .setProjectId("YOUR_PROJECT_ID")
                    .setGcmSenderId("YOUR_GCM_SENDER_ID")
                    .setDatabaseUrl("YOUR_DATABASE_URL")
                    .setStorageBucket("YOUR_STORAGE_BUCKET")
                    .build();
            FirebaseApp.initializeApp(ctx, options);
            // Confirms that the default app now resolves before recording "ok".
            FirebaseApp.getInstance();
            saveInitStatus(ctx, "ok");
        } catch (Throwable t) {
            saveInitStatus(ctx, "error: " + describe(t));
        }
    }

    private static void saveInitStatus(Context ctx, String status) {
        try { prefs(ctx).edit().putString(KEY_INIT_STATUS, status).apply(); } catch (Throwable ignored) {}
    }

    private static String describe(Throwable t) {
        // Returns "desconocido" when no exception is available, for example a failed task that
        // reports none.
        if (t == null) return "desconocido";
        String msg = t.getMessage();
        // Example: an exception whose message is " timeout " gives "IOException: timeout"; a null
        // or blank message leaves only the class name.
        String s = t.getClass().getSimpleName() + (msg == null || msg.trim().isEmpty() ? "" : ": " + msg.trim());
        // Capped at 180 characters so stored status strings stay short.
        return s.length() > 180 ? s.substring(0, 180) : s;
    }

    private static void subscribeTopics(final Context ctx) {
        try {
            initFirebase(ctx);
            // The listeners below are asynchronous; using the application context keeps them from
            // holding an Activity.
            final Context app = ctx.getApplicationContext();
            try {
                // Both statuses are reset first. subscribeOne treats "intentando" as empty and
                // starts a fresh status string.
                prefs(app).edit()
                        .putString(KEY_TOPIC_STATUS, "intentando")
                        .putString(KEY_TOKEN_STATUS, "intentando")
                        .apply();
            } catch (Throwable ignored) {}
            // The token result only updates the status flags. Token and topic requests run in
            // parallel, and their completion order is not fixed.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override public void onComplete(Task<String> task) {
                    try {
                        boolean ok = task.isSuccessful() && task.getResult() != null;
                        prefs(app).edit()
                                .putBoolean(KEY_FCM_TOKEN_OK, ok)
                                .putString(KEY_TOKEN_STATUS, ok ? "ok" : "error: " + describe(task.getException()))
                                .apply();
                    } catch (Throwable ignored) {}
                }
            });
            subscribeOne(app, TOPIC_AGENDA);
            subscribeOne(app, TOPIC_AVISOS);
        } catch (Throwable t) {
            // Only a synchronous failure lands here; asynchronous failures are reported by the
            // listeners.
            try { prefs(ctx).edit().putString(KEY_TOPIC_STATUS, "error: " + describe(t)).apply(); }
            catch (Throwable ignored) {}
        }
    }

    private static void subscribeOne(final Context app, final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override public void onComplete(Task<Void> task) {
                try {
                    // Example entries: "agenda=ok" or "avisos=error: IOException: timeout".
                    String part = topic + "=" + (task.isSuccessful() ? "ok" : "error: " + describe(task.getException()));
                    String existing = prefs(app).getString(KEY_TOPIC_STATUS, "");
                    StringBuilder sb = new StringBuilder();
                    // Keep the other topic's status, replace this topic's entry
                    if (!existing.isEmpty() && !"intentando".equals(existing)) {
                        // Splits only on a space followed by a topic prefix, so spaces inside
                        // error messages stay in their entry. Example: "agenda=ok avisos=error: X
                        // y" becomes "agenda=ok" and "avisos=error: X y"; if avisos then succeeds,
                        // the result is "agenda=ok avisos=ok".
                        for (String p : existing.split(" (?=agenda=|avisos=)")) {
                            if (!p.startsWith(topic + "=")) {
                                if (sb.length() > 0) sb.append(' ');
                                sb.append(p);
                            }
                        }
                    }
                    // This topic's entry always goes last, so the order of topics follows
                    // completion order.
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(part);
                    // Task listeners added without an executor run on the main thread, so the two
                    // read-modify-write callbacks do not interleave.
                    prefs(app).edit().putString(KEY_TOPIC_STATUS, sb.toString()).apply();
                } catch (Throwable ignored) {}
            }
        });
    }

    /** Routes a notification click carrying an "eventId" extra to the event. */
    public static void handlePushIntent(Activity a) {
        try {
            if (a == null || a.getIntent() == null) return;
            String extra = a.getIntent().getStringExtra("eventId");
            if (extra == null || extra.trim().isEmpty()) return;
            // The extra is removed so that handling the same intent again returns at the empty
            // check instead of opening the event twice.
            a.getIntent().removeExtra("eventId");
            Intent d = new Intent(a, EventDeepLinkActivity.class);
            // The deep-link activity receives the id under "event_id", not under the push extra's
            // name "eventId".
            d.putExtra("event_id", extra.trim());
            a.startActivity(d);
        } catch (Throwable ignored) {}
    }

    public static void recordPushReceived(Context ctx) {
        // This timestamp is what diagnostics shows as "último push".
        try { prefs(ctx).edit().putLong(KEY_LAST_PUSH, System.currentTimeMillis()).apply(); } catch (Throwable ignored) {}
    }

    // ---- Diagnostics --------------------------------------------------------

    /** One-line summary of the notification state. */
    public static String diagnostics(Context ctx) {
        try {
            SharedPreferences p = prefs(ctx);
            long lastPush = p.getLong(KEY_LAST_PUSH, 0);
            // A stored 0 (never recorded) prints as "nunca"; otherwise it prints day/month and
            // time.
            String lastPushTxt = lastPush <= 0 ? "nunca"
                    : new SimpleDateFormat("dd/MM HH:mm:ss", Locale.US).format(new Date(lastPush));
            String token = p.getString(KEY_TOKEN_STATUS, null);
            // Falls back to the older boolean flag when no token status text has been stored.
            if (token == null) token = p.getBoolean(KEY_FCM_TOKEN_OK, false) ? "ok" : "sin confirmar";
            return "Notif diag: permiso=" + (hasPermission(ctx) ? "sí" : "no")
                    + " init=" + p.getString(KEY_INIT_STATUS, "sin intentar")
                    + " tokenFCM=" + token
                    + " temas=" + p.getString(KEY_TOPIC_STATUS, "sin intentar")
                    + " último push=" + lastPushTxt;
        } catch (Throwable ignored) {}
        return "Notif diag: error";
    }

    private static void unsubscribeTopics(Context ctx) {
        try {
            // The returned tasks are not observed, so unsubscription results are never recorded in
            // the topic status.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_AGENDA);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(TOPIC_AVISOS);
        } catch (Throwable ignored) {}
    }

    // ---- Permission ---------------------------------------------------------

    public static boolean hasPermission(Context ctx) {
        // Before Android 13 posting notifications needs no runtime permission, so this always
        // returns true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        try {
            return ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable ignored) {}
        return false;
    }

    /** Asks the notification permission once per install (Android 13+, phone). */
    public static void maybeRequestPermission(Activity a) {
        try {
            if (a == null) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            // TV devices are never prompted.
            if (DeviceMode.isTv(a)) return;
            if (hasPermission(a)) return;
            if (!isEnabled(a)) return;
            SharedPreferences p = prefs(a);
            // The flag is set before prompting, so a denial or dismissal is never prompted again
            // by this method; requestPermission ignores the flag.
            if (p.getBoolean(KEY_PERMISSION_ASKED, false)) return;
            p.edit().putBoolean(KEY_PERMISSION_ASKED, true).apply();
            // 8801 is the request code the Activity receives in onRequestPermissionsResult.
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8801);
        } catch (Throwable ignored) {}
    }

    /** Immediate permission request. */
    public static void requestPermission(Activity a) {
        try {
            if (a == null) return;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
            if (hasPermission(a)) return;
            a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 8801);
        } catch (Throwable ignored) {}
    }

    // ---- Display ------------------------------------------------------------

    /** Shows a notification. Returns false if disabled, no permission, or error. */
    public static boolean show(Context ctx, String channel, int id, String title, String body, PendingIntent open) {
        try {
            if (!isEnabled(ctx) || !hasPermission(ctx)) return false;
            // Ensures the channel exists even when init has not run in this process.
            createChannels(ctx);
            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ? new Notification.Builder(ctx, channel)
                    : new Notification.Builder(ctx);
            b.setSmallIcon(R.drawable.ic_stat_lanrolix)
                    .setColor(0xFFD4AF37)
                    .setContentTitle(title == null ? "LanroLix+" : title)
                    .setContentText(body == null ? "" : body)
                    .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
                    .setAutoCancel(true)
                    .setContentIntent(open);
            // A failure to decode the logo only drops the large icon; the notification is still
            // posted.
            try {
                b.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.lanrolix_logo));
            } catch (Throwable ignored) {}
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // Posting with an id already on screen replaces that notification.
            nm.notify(id, b.build());
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** PendingIntent that opens the app (phone or TV, depending on the device). */
    public static PendingIntent openAppIntent(Context ctx, int reqCode, String extraKey, String extraVal) {
        Class<?> target = DeviceMode.isTv(ctx) ? TvActivity.class : MainActivity.class;
        Intent i = new Intent(ctx, target);
        // CLEAR_TOP brings an existing instance of the target activity forward instead of stacking
        // a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (extraKey != null) i.putExtra(extraKey, extraVal);
        // With FLAG_UPDATE_CURRENT, the same reqCode reuses one PendingIntent and overwrites its
        // extras, so callers pick distinct codes for separate targets.
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- Event alarms -------------------------------------------------------

    /**
     * Rebuilds the live-event schedule without blocking: first with cached data
     * (instant), then refreshed from Firebase (async).
     */
    public static void refreshEventAlarms(Context ctx) {
        try {
            final Context app = ctx.getApplicationContext();
            // Scheduling from the cache first gives an immediate schedule; the fetch below may
            // then replace it.
            scheduleEventAlarms(app, FirebaseEvents.getCached(app));
            FirebaseEvents.fetchAsync(app, new FirebaseEvents.Callback() {
                @Override public void onResult(List<EventItem> items, boolean fromDiskCache) {
                    // Null results keep the schedule built from the cache, and disk-cache results
                    // are skipped because they add nothing new over it.
                    if (items == null || fromDiskCache) return;
                    scheduleEventAlarms(app, items);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** Replaces the event alarm schedule (cancel previous + plan future ones). */
    static void scheduleEventAlarms(Context ctx, List<EventItem> items) {
        try {
            // Cancelling first means that disabling, MODE_OFF or a null list all leave no alarms
            // from the previous run.
            cancelEventAlarms(ctx);            // cleanup before replacing
            if (!isEnabled(ctx) || items == null) return;
            int mode = eventMode(ctx);
            if (mode == MODE_OFF) return;

            long now = System.currentTimeMillis();
            List<EventItem> future = new ArrayList<>();
            for (EventItem e : items) {
                if (e == null || e.id == null || e.id.isEmpty()) continue;
                // MODE_ALL, and any unknown non-off mode, keeps non-featured events too.
                if (mode == MODE_FEATURED && !e.featured) continue;
                long liveFrom = e.liveFromMs();
                long end = e.endTimeMs();
                // Only upcoming events whose window is still open
                boolean scheduling = liveFrom > now || (now < e.startTime);
                if (!scheduling) continue;
                // Events whose end time has already passed are dropped, whatever their start
                // times.
                if (end <= now) continue;
                future.add(e);
            }
            // Ascending by liveFrom, so the cap below keeps the soonest events.
            Collections.sort(future, new Comparator<EventItem>() {
                @Override public int compare(EventItem a, EventItem b) {
                    return Long.compare(a.liveFromMs(), b.liveFromMs());
                }
            });

            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Set<String> codes = new HashSet<>();
            int planned = 0;
            for (EventItem e : future) {
                if (planned >= MAX_EVENT_ALARMS) break;
                // Alarms never fire earlier than 5 s from now. In the example above, at = max(900,
                // 6,000) = 6,000.
                long at = Math.max(e.liveFromMs(), now + 5000L);
                int code = requestCodeFor(e.id);
                Intent i = new Intent(ctx, EventAlarmReceiver.class);
                i.setAction("com.lanrolix.app.EVENT_LIVE");
                // The per-event data URI makes each intent distinct under Intent.filterEquals,
                // which ignores extras.
                i.setData(Uri.parse("lanrolix://event/" + e.id));
                i.putExtra("event_id", e.id);
                i.putExtra("event_title", e.displayTitle());
                i.putExtra("event_featured", e.featured);
                // FLAG_UPDATE_CURRENT refreshes the extras, such as the title, on an existing
                // PendingIntent with the same code.
                PendingIntent pi = PendingIntent.getBroadcast(ctx, code, i,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                setAlarm(am, at, pi);
                codes.add(e.id);
                planned++;
            }
            // Stores only the event ids planned in this run, from which cancelEventAlarms rebuilds
            // each code and data URI; if scheduling stops early, the previously
            // stored set is left as it was.
            prefs(ctx).edit().putStringSet(KEY_ALARM_CODES, codes).apply();
        } catch (Throwable ignored) {}
    }

    /** Deterministic event -> request code. */
    private static int requestCodeFor(String eventId) {
        // Example: "abc".hashCode() is 96354, and 96354 % 500000 + 1000 = 97354. Non-negative
        // hashes map into 1000..500999, and the same id always gets the same code.
        return Math.abs(eventId.hashCode()) % 500000 + 1000;
    }

    /** exact if the user allows it (Android 12+ may revoke it); otherwise inexact fallback. */
    private static void setAlarm(AlarmManager am, long at, PendingIntent pi) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // canScheduleExactAlarms is false when the exact-alarm permission has not been
                // granted.
                if (am.canScheduleExactAlarms()) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                } else {
                    // No exact alarms allowed: fall back to a 5-minute window
                    // so the notification still arrives.
                    am.setWindow(AlarmManager.RTC_WAKEUP, at, 300000L, pi);
                }
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
        } catch (Throwable ignored) {
            // Any exception from the calls above, such as a SecurityException, falls back to the
            // 5-minute window alarm.
            try { am.setWindow(AlarmManager.RTC_WAKEUP, at, 300000L, pi); }
            catch (Throwable ignored2) {}
        }
    }

    public static void cancelEventAlarms(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Set<String> codes = prefs(ctx).getStringSet(KEY_ALARM_CODES, null);
            if (codes == null || codes.isEmpty()) return;
            for (String code : codes) {
                try {
                    // Each entry is an event id; the code and the data URI are the ones that
                    // scheduling used, so the PendingIntent matches.
                    int c = requestCodeFor(code);
                    Intent i = new Intent(ctx, EventAlarmReceiver.class);
                    i.setAction("com.lanrolix.app.EVENT_LIVE");
                    i.setData(Uri.parse("lanrolix://event/" + code));
                    // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so
                    // nothing new is created just to cancel it.
                    PendingIntent pi = PendingIntent.getBroadcast(ctx, c, i,
                            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                    if (pi != null) {
                        am.cancel(pi);
                        // Cancelling the PendingIntent as well as the alarm removes the token
                        // itself.
                        pi.cancel();
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true if the event was already notified; otherwise records it and
     * returns false so the receiver can display it. The record is reset once
     * it grows past 200 entries.
     */
    static boolean markEventNotified(Context ctx, String eventId) {
        try {
            SharedPreferences p = prefs(ctx);
            // Copied because the set that getStringSet returns must not be modified in place.
            Set<String> done = new HashSet<>(p.getStringSet(KEY_NOTIFIED_EVENTS, new HashSet<String>()));
            if (done.contains(eventId)) return true;
            done.add(eventId);
            // Example: with 200 ids stored, adding a new one gives 201 > 200, so the set is
            // cleared down to just that id; earlier events could then be notified again.
            if (done.size() > 200) {
                done.clear();
                done.add(eventId);
            }
            p.edit().putStringSet(KEY_NOTIFIED_EVENTS, done).apply();
            return false;
        } catch (Throwable ignored) {}
        // On errors the method reports "not notified", so the receiver still shows the
        // notification.
        return false;
    }

    // ---- Update checks (silent, background) --------------------------------

    /** Schedules a periodic update check every ~6 hours. */
    public static void scheduleUpdateCheck(Context ctx) {
        try {
            if (!isEnabled(ctx)) return;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // The first trigger is 6 hours from now. Inexact repeating lets the system batch the
            // alarm with others.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + UPDATE_CHECK_INTERVAL_MS,
                    UPDATE_CHECK_INTERVAL_MS,
                    updateCheckIntent(ctx));
        } catch (Throwable ignored) {}
    }

    public static void cancelUpdateCheck(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Matches the alarm through the equal PendingIntent built with REQ_UPDATE_CHECK.
            if (am != null) am.cancel(updateCheckIntent(ctx));
        } catch (Throwable ignored) {}
    }

    private static PendingIntent updateCheckIntent(Context ctx) {
        Intent i = new Intent(ctx, MaintenanceReceiver.class);
        i.setAction("com.lanrolix.app.UPDATE_CHECK");
        return PendingIntent.getBroadcast(ctx, REQ_UPDATE_CHECK, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** If >6h have passed since the last check, checks silently in background. */
    private static void maybeCheckUpdateSoon(final Context ctx) {
        try {
            // A missing timestamp reads as 0, so the first call ever starts a check.
            long last = prefs(ctx).getLong(KEY_LAST_UPDATE_CHECK, 0);
            if (System.currentTimeMillis() - last < UPDATE_CHECK_INTERVAL_MS) return;
            // Runs checkUpdateNow off the calling thread.
            new Thread(new Runnable() {
                @Override public void run() { checkUpdateNow(ctx); }
            }).start();
        } catch (Throwable ignored) {}
    }

    /**
     * Checks the latest release and, if it has a versionCode greater than the
     * installed app and is new (dedup), shows a notification.
     */
    public static void checkUpdateNow(Context ctx) {
        try {
            if (!isEnabled(ctx)) return;
            // The timestamp is saved before fetching, so a failed fetch still waits 6 hours before
            // the next immediate check.
            prefs(ctx).edit().putLong(KEY_LAST_UPDATE_CHECK, System.currentTimeMillis()).apply();
            UpdateCheck.UpdateInfo info = UpdateCheck.fetchLatest();
            if (info == null || info.versionCode <= 0) return;
            long installed = -1;
            try {
                installed = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
            } catch (Throwable ignored) {}
            // If the installed version cannot be read, installed stays -1 and no notice is shown.
            if (installed < 0 || info.versionCode <= installed) return;

            long notified = prefs(ctx).getLong(KEY_NOTIFIED_UPDATE, 0);
            // Example: with 42 already notified, a latest versionCode of 42 returns here, while 43
            // goes on to notify.
            if (notified >= info.versionCode) return;

            String body = "LanroLix+ " + (info.versionName == null ? "" : info.versionName) + " ya está disponible.";
            if (info.changelog != null && !info.changelog.trim().isEmpty()) {
                String c = info.changelog.trim();
                // Changelogs longer than 160 characters are cut to 160 and followed by an
                // ellipsis.
                body += " " + (c.length() > 160 ? c.substring(0, 160) + "…" : c);
            }
            boolean shown = show(ctx, CHANNEL_UPDATE, ID_UPDATE,
                    "Nueva versión disponible", body,
                    openAppIntent(ctx, 880002, "open", "update"));
            // The version is recorded only when the notice was posted, so a blocked notice
            // (permission off) is retried on a later check.
            if (shown) prefs(ctx).edit().putLong(KEY_NOTIFIED_UPDATE, info.versionCode).apply();
        } catch (Throwable ignored) {}
    }
}
