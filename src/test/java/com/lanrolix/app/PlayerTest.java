/*
 * Exercises the full-screen player against streams and embed pages served by the local server. It
 * covers a channel picked on the phone home, an unreachable stream, an event whose options go
 * through the signal search, and a channel behind an embed page. Playback state is read from the
 * static SharedPlayer, so tearDown releases it. Every wait goes through TestSupport.waitFor, which
 * runs the main looper until the condition holds.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import dbserver.LocalDbServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Uses the same host and port that startServer binds, so every URL below is served locally.
     */
    private static final String BASE = "http://127.0.0.1:" + TestSupport.PORT;
    private LocalDbServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        DeviceMode.setDevice(RuntimeEnvironment.getApplication(), "phone", "Celular");
    }

    @After
    public void tearDown() {
        SharedPlayer.release();
        server.stop();
    }

    /**
     * Builds the player the way other screens start it, from the url, name and id extras, and runs
     * it through to resumed.
     */
    private static PlayerActivity player(String url, String name, String id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
        i.putExtra("channel_url", url).putExtra("channel_name", name).putExtra("channel_id", id);
        return Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
    }

    @Test
    public void channelFromHomePlaysFullScreenAndWalksTheQueue() throws Exception {
        final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View list = home.findViewById(R.id.listContainer);
        TestSupport.waitFor("channels", () -> TestSupport.texts(list).contains("Noticias 24"));
        TestSupport.click(list, "Noticias 24");
        TestSupport.waitFor("home plays", SharedPlayer::isPlaying);

        // The full-screen button hands the current channel to PlayerActivity through an intent,
        // which is then built into the player by hand.
        home.findViewById(R.id.btnFullscreenHome).performClick();
        Intent full = Shadows.shadowOf(home).getNextStartedActivity();
        final PlayerActivity p = Robolectric.buildActivity(PlayerActivity.class, full).setup().get();
        assertEquals("Noticias 24", p.nameView.getText().toString());
        TestSupport.waitFor("READY shown", () -> p.getString(R.string.live_now).equals(p.statusView.getText().toString()));

        // move shifts the queue by one place and switches SharedPlayer with it: one step forward
        // from Noticias 24 gives Cine Clásico (ch4), and two steps back from there land on Gol
        // Más.
        p.move(1);
        assertEquals("Cine Clásico", p.nameView.getText().toString());
        assertEquals("ch4", SharedPlayer.getChannelId());
        p.move(-1);
        p.move(-1);
        assertEquals("Gol Más", SharedPlayer.getName());
        TestSupport.waitFor("next channel plays", SharedPlayer::isPlaying);
    }

    @Test
    public void unreachableStreamShowsTheErrorText() throws Exception {
        final PlayerActivity p = player(BASE + "/stream/none.m3u8", "Caído", "x1");
        // Any status that is neither empty, the live text nor the loading text is taken as the
        // error message.
        TestSupport.waitFor("error", () -> !p.statusView.getText().toString().isEmpty()
                && !p.getString(R.string.live_now).equals(p.statusView.getText().toString())
                && !"Cargando…".equals(p.statusView.getText().toString()));
        assertTrue(!SharedPlayer.isPlaying());
    }

    @Test
    public void eventOptionResolvesThroughTheSignalSearchAndPlays() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SignalSearchActivity.class);
        i.putExtra("embed_url", BASE + "/embed/missing.html");
        i.putExtra("event_title", "Águilas vs Tigres");
        i.putExtra("option_labels", new String[]{"Caída", "Opción HD"});
        // The first option's page yields no stream, as the last test shows for the same page, so
        // the resolved URL must come from the second option.
        i.putExtra("option_urls", new String[]{BASE + "/embed/missing.html", BASE + "/embed/event1.html"});
        i.putExtra("option_referers", new String[]{"", ""});
        final Activity search = Robolectric.buildActivity(SignalSearchActivity.class, i).setup().get();
        TestSupport.waitFor("resolved", search::isFinishing);
        ShadowActivity shadow = Shadows.shadowOf(search);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        String url = shadow.getResultIntent().getStringExtra("resolved_url");
        assertEquals(BASE + "/stream/live.m3u8?ev=embed", url);

        final PlayerActivity p = player(url, "Águilas vs Tigres", "event:ev1");
        TestSupport.waitFor("event plays", SharedPlayer::isPlaying);
    }

    @Test
    public void channelBehindAnEmbedPageIsResolvedBeforePlaying() throws Exception {
        final PlayerActivity p = player(BASE + "/embed/channel5.html", "Peli Acción", "ch5");
        TestSupport.waitFor("embed channel plays", SharedPlayer::isPlaying);

        // A stream still resolving when the user moves on to a page with no stream stays dropped.
        FrameLayout host = new FrameLayout(p);
        // Two plays run back to back on the same host, so the second starts while the first may
        // still be resolving.
        SharedPlayer.play(p, BASE + "/stream/live.m3u8", "Noticias 24", "ch3", host, p);
        SharedPlayer.play(p, BASE + "/embed/missing.html", "Caído", "ch9", host, p);
        TestSupport.waitFor("page error", () -> p.statusView.getText().toString().startsWith("No se pudo"));
        // Two more seconds of looper time let any late result of the first play arrive, and it
        // must still not start playback.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!SharedPlayer.isPlaying());
    }
}
