/*
 * Covers the TV home and the profile screens against the local server. The TV test plays a
 * channel, then plays an event through an option dialog and returns to the channels. It checks
 * what the full-screen player is handed before and after zapping, and pausing and resuming the TV
 * controller makes the home pick up shared state. The profile test counts favourites and walks the
 * no-fill path of the rewarded ads on the profile and activation screens. It also checks that a
 * stale usage stamp adds no time.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import dbserver.LocalDbServer;

@RunWith(RobolectricTestRunner.class)
public class TvAndProfileTest {

    private LocalDbServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        SharedPlayer.release();
        server.stop();
    }

    @Test
    public void tvPlaysChannelsAndEventsAndKeepsItsStateInStep() throws Exception {
        DeviceMode.setDevice(RuntimeEnvironment.getApplication(), "tv", "Televisor");
        ActivityController<TvActivity> ctl = Robolectric.buildActivity(TvActivity.class).setup();
        final TvActivity tv = ctl.get();
        final View list = tv.findViewById(R.id.listContainerTv);
        // Waits for the row itself, because the list fills from the server after setup.
        TestSupport.waitFor("channels", () -> TestSupport.findText(list, "Noticias 24") != null);
        TestSupport.click(list, "Noticias 24");
        TestSupport.waitFor("plays", SharedPlayer::isPlaying);
        assertEquals("ch3", SharedPlayer.getChannelId());

        // Agenda: a live event played through its direct option.
        tv.findViewById(R.id.menuEventos).performClick();
        TestSupport.waitFor("events", () -> TestSupport.texts(list).toString().contains("Águilas"));
        // The event row's text holds more than the title and click needs an exact match, so the
        // first full text that contains the title is used.
        TestSupport.click(list, TestSupport.texts(list).stream().filter(t -> t.contains("Águilas")).findFirst().get());
        TestSupport.waitFor("options", () -> ShadowDialog.getLatestDialog() != null
                && TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Opción directa") != null);
        TestSupport.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Opción directa");
        // peek leaves the intent in the queue for nextStarted, which also skips system requests.
        TestSupport.waitFor("event full screen", () -> Shadows.shadowOf(tv).peekNextStartedActivity() != null);
        Intent event = TestSupport.nextStarted(tv);
        assertEquals("event:ev1", event.getStringExtra("channel_id"));
        assertEquals("Opción directa", event.getStringExtra("event_option_label"));
        Robolectric.buildActivity(PlayerActivity.class, event).setup();
        TestSupport.waitFor("event plays", SharedPlayer::isPlaying);
        // Pausing and resuming the TV home lets it pick up what the player changed.
        ctl.pause().resume();

        // Back on the channels no event row stays, and a channel drops the event's option label.
        tv.findViewById(R.id.menuTv).performClick();
        assertFalse(TestSupport.texts(list).toString().contains("Águilas"));
        TestSupport.click(list, "Cine Clásico");
        // Drains the queue so that the next nextStarted returns the full-screen intent and not one
        // started by the row click.
        while (Shadows.shadowOf(tv).getNextStartedActivity() != null) { }
        tv.findViewById(R.id.btnFullscreenTv).performClick();
        Intent full = TestSupport.nextStarted(tv);
        // An empty label shows that moving to a plain channel dropped the event's option.
        assertEquals("", full.getStringExtra("event_option_label"));

        // Zapping in the full-screen player is picked up on return.
        PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        // Cine Clásico is ch4, so one step forward makes ch5 the current channel, which the TV
        // home must then pass on to the full-screen player.
        p.move(1);
        ctl.pause().resume();
        tv.findViewById(R.id.btnFullscreenTv).performClick();
        assertEquals("ch5", TestSupport.nextStarted(tv).getStringExtra("channel_id"));
    }

    @Test
    public void profileCountsFavouritesAndRunsTheRewardedNoFillPath() throws Exception {
        DeviceMode.setDevice(RuntimeEnvironment.getApplication(), "phone", "Celular");
        FavoritesStore.setFavorite(RuntimeEnvironment.getApplication(), "ch1", true);
        FavoritesStore.setFavorite(RuntimeEnvironment.getApplication(), "ch4", true);
        // The app's start brings up the three ad networks; each then answers "no ad" at once.
        AdsManager.destroy();
        Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        final ProfileActivity a = profile.get();
        assertEquals("2", ((TextView) a.findViewById(R.id.tvProfileFavorites)).getText().toString());
        assertFalse(((TextView) a.findViewById(R.id.tvStartioStatus)).getText().toString().isEmpty());
        a.findViewById(R.id.btnRenew).performClick();
        // Formatting the message with an empty argument and trimming it leaves the fixed prefix
        // that every failure toast starts with.
        final String failed = a.getString(R.string.profile_ad_failed, "").trim();
        TestSupport.waitFor("no-ad failure", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        // The full toast must list each network's no-fill answer in this order.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).matches(
                ".*Unity: sin inventario.*Zenvovel: sin inventario.*Start.io: STARTIO_NO_INVENTORY"));
        assertTrue(a.findViewById(R.id.btnRenew).isEnabled());
        a.findViewById(R.id.btnRetryStartio).performClick();
        assertEquals(a.getString(R.string.profile_startio_retrying), ShadowToast.getTextOfLatestToast());

        // The activation screen asks for the same two rewards; with no ad it grants nothing.
        long expiry = Activation.getExpiryMs(a);
        final ActivationActivity act = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        TestSupport.click(act.getWindow().getDecorView(), "Activar 12 horas");
        TestSupport.waitFor("activation no-ad", () -> TestSupport.texts(act.getWindow().getDecorView()).toString().contains(failed));
        assertEquals(expiry, Activation.getExpiryMs(act));

        // A usage stamp left by a process that never reached onBackground counts nothing: one killed
        // in the foreground, and one from before a reboot, later than the clock now.
        profile.pause();
        // The static flag is cleared by reflection so that the tracker treats the stored stamp as
        // one left by another process.
        Field stamped = UsageTracker.class.getDeclaredField("stampedByThisProcess");
        stamped.setAccessible(true);
        // 1 ms stands for an old stamp from a process killed in the foreground; now plus 7200000
        // ms, two hours, is later than the clock, as after a reboot resets elapsedRealtime.
        for (long stale : new long[]{1L, SystemClock.elapsedRealtime() + 7200000L}) {
            // commit writes synchronously, so resume is sure to read these values.
            a.getSharedPreferences("lanrolix_prefs", 0).edit().putLong("usage_total_ms", 3600000L)
                    .putLong("usage_session_start_ms", stale).commit();
            stamped.setBoolean(null, false);
            long start = SystemClock.elapsedRealtime();
            profile.resume().pause();
            // With a stored total of 3600000 ms, one hour, the added time must lie between zero
            // and the real length of this resume-pause, so the stale stamp itself counts nothing.
            long used = UsageTracker.getTotalMs(a) - 3600000L;
            assertTrue(used >= 0 && used <= SystemClock.elapsedRealtime() - start);
        }
    }
}
