/*
 * Checks the event-alarm path end to end against the local database server. A boot broadcast
 * schedules an alarm for a featured event that starts soon, and firing that alarm posts one
 * notification. Tapping the notification goes through MainActivity, the deep-link screen, the
 * signal search and the player until the event plays. Each activity is built from the intent the
 * previous one started, and the search result is fed back by hand. The test ends by checking that
 * the alarm does not notify twice and that cancelling removes it.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import dbserver.LocalDbServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private LocalDbServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        // Choosing a phone up front keeps MainActivity from routing to the device-setup screen, as
        // it does on a fresh install.
        DeviceMode.setDevice(app, "phone", "Celular");
        // Granted so that the alarm's receiver is allowed to post the notification.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        // SharedPlayer is static, so releasing it keeps playback from leaking into the next test;
        // stopping the server frees the fixed port for the next setUp.
        SharedPlayer.release();
        server.stop();
    }

    @Test
    public void maintenanceSchedulesTheAlarmWhichNotifiesAndOpensTheEvent() throws Exception {
        // ev2 starts in ten minutes and is featured: the only event with an alarm to come.
        FirebaseAccess.request("PUT", "events/ev2/startTime", String.valueOf(System.currentTimeMillis() + 600000L));
        FirebaseAccess.request("PUT", "events/ev2/featured", "true");
        final ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // setPackage makes the broadcast explicit to this app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The scheduling may take several looper rounds, so the count is polled rather than read
        // once.
        TestSupport.waitFor("event alarm", () -> eventAlarms(alarms).size() == 1);
        final PendingIntent alarm = eventAlarms(alarms).get(0);
        assertEquals("lanrolix://event/ev2", Shadows.shadowOf(alarm).getSavedIntent().getDataString());

        alarm.send();
        final ShadowNotificationManager nm = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestSupport.waitFor("notification", () -> nm.getAllNotifications().size() == 1);
        Notification n = nm.getAllNotifications().get(0);
        assertEquals("Leones vs Pumas", n.extras.getString(Notification.EXTRA_TITLE));

        // Tapping it opens the app, which hands the event to the deep link.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Intent deep = TestSupport.nextStarted(main);
        assertEquals(EventDeepLinkActivity.class.getName(), deep.getComponent().getClassName());
        EventDeepLinkActivity link = Robolectric.buildActivity(EventDeepLinkActivity.class, deep).setup().get();
        // The search is started for a result, so it is read from the for-result queue and not
        // through nextStarted.
        TestSupport.waitFor("search started", () -> Shadows.shadowOf(link).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult search = Shadows.shadowOf(link).getNextStartedActivityForResult();
        Activity s = Robolectric.buildActivity(SignalSearchActivity.class, search.intent).setup().get();
        TestSupport.waitFor("resolved", s::isFinishing);
        // Robolectric does not pass results between activities built separately, so the search's
        // result code and data are handed back to the deep-link screen by hand.
        Shadows.shadowOf(link).receiveResult(search.intent, Shadows.shadowOf(s).getResultCode(), Shadows.shadowOf(s).getResultIntent());
        Intent play = TestSupport.nextStarted(link);
        assertEquals("event:ev2", play.getStringExtra("channel_id"));
        Robolectric.buildActivity(PlayerActivity.class, play).setup();
        TestSupport.waitFor("event plays", SharedPlayer::isPlaying);

        // The same event is notified once.
        new EventAlarmReceiver().onReceive(app, Shadows.shadowOf(alarm).getSavedIntent());
        assertEquals(1, nm.getAllNotifications().size());

        Notifications.cancelEventAlarms(app);
        assertTrue(eventAlarms(alarms).isEmpty());
    }

    private static List<PendingIntent> eventAlarms(ShadowAlarmManager alarms) {
        List<PendingIntent> out = new ArrayList<PendingIntent>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Only alarms whose PendingIntent carries the event-live action count; listener alarms
            // have no operation, and the app's other alarms are ignored.
            if (a.operation != null && EventAlarmReceiver.ACTION_EVENT_LIVE.equals(Shadows.shadowOf(a.operation).getSavedIntent().getAction())) out.add(a.operation);
        }
        return out;
    }
}
