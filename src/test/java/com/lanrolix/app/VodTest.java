/*
 * Drives the video-on-demand screens end to end under Robolectric, against a local database server
 * that each test starts and stops. Home opens the catalogue and search filters it. A series detail
 * lists its episodes, and picking a server in the dialog starts the player screen, whose
 * ZukoPlayer is read by reflection. The test then checks the rows on the catalogue after a partial
 * watch and a my-list add. Last, it checks that a movie played to its end stays at its duration.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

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

import java.lang.reflect.Field;
import java.util.List;

import dbserver.LocalDbServer;

@RunWith(RobolectricTestRunner.class)
public class VodTest {

    /**
     * A new server is started in setUp and stopped in tearDown, so each test gets its own
     * instance.
     */
    private LocalDbServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Set before any activity is built, since every screen in the test is created after this.
        DeviceMode.setDevice(RuntimeEnvironment.getApplication(), "phone", "Celular");
    }

    @After
    public void tearDown() {
        SharedPlayer.release();
        server.stop();
    }

    /**
     * Reads the private player field by reflection: a renamed field throws NoSuchFieldException,
     * and a field of another type throws ClassCastException.
     */
    private static ZukoPlayer playerOf(VodPlayerActivity a) throws Exception {
        Field f = VodPlayerActivity.class.getDeclaredField("player");
        f.setAccessible(true);
        return (ZukoPlayer) f.get(a);
    }

    /** Picks a server in the picker and returns the player screen it starts. */
    private static ActivityController<VodPlayerActivity> pick(VodDetailActivity detail, String server) throws Exception {
        // Polls until the latest dialog exists and shows the wanted server label, because the
        // picker may not be up yet when the click that opens it returns.
        TestSupport.waitFor("server picker", () -> ShadowDialog.getLatestDialog() != null
                && TestSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), server) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        TestSupport.click(d.getWindow().getDecorView(), server);
        // Advances the main looper by one second and runs what is due, so the click handler can
        // start the player activity before nextStarted reads it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent started = TestSupport.nextStarted(detail);
        assertEquals(VodPlayerActivity.class.getName(), started.getComponent().getClassName());
        // setup() creates, starts and resumes the player screen with the detail screen's intent,
        // so it begins with the extras passed there.
        return Robolectric.buildActivity(VodPlayerActivity.class, started).setup();
    }

    @Test
    public void browseSearchDetailPlayMyListAndContinueWatching() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.navPelis).performClick();
        // Robolectric does not launch started activities, so each intent is read back here and
        // built by hand.
        Intent pelis = Shadows.shadowOf(home).getNextStartedActivity();
        ActivityController<VodActivity> vodCtl = Robolectric.buildActivity(VodActivity.class, pelis).setup();
        final VodActivity vod = vodCtl.get();
        TestSupport.waitFor("catalogue", () -> TestSupport.texts(vod.content).contains("Casa Azul (2022)"));
        assertTrue(TestSupport.texts(vod.content).contains("El Viaje (2021)"));

        vod.searchInput.setText("cancion");
        vod.search();
        TestSupport.waitFor("search hit", () -> TestSupport.texts(vod.content).contains("La Canción (2019)"));
        assertTrue(!TestSupport.texts(vod.content).contains("El Viaje (2021)"));
        vod.searchInput.setText("zzz");
        vod.search();
        // The expected text is formatted from search_no_results with the query, the same way the
        // screen formats it.
        TestSupport.waitFor("no result", () -> TestSupport.texts(vod.content).contains(vod.getString(R.string.search_no_results, "zzz")));
        // An empty query brings back the full catalogue, which the next wait checks for.
        vod.searchInput.setText("");
        vod.search();

        // The series shows its episodes; an episode plays on the chosen server.
        TestSupport.waitFor("catalogue again", () -> TestSupport.texts(vod.content).contains("Casa Azul (2022)"));
        TestSupport.click(vod.content, "Casa Azul (2022)");
        Intent toDetail = Shadows.shadowOf(vod).getNextStartedActivity();
        final VodDetailActivity series = Robolectric.buildActivity(VodDetailActivity.class, toDetail).setup().get();
        TestSupport.waitFor("episodes", () -> TestSupport.texts(series.content).contains("2. La puerta"));
        assertTrue(TestSupport.texts(series.content).contains("Temporada 2"));
        TestSupport.click(series.content, "2. La puerta");
        VodPlayerActivity episode = pick(series, "Local · lat").get();
        final ZukoPlayer ep = playerOf(episode);
        TestSupport.waitFor("episode plays", ep::isPlaying);
        // The episode extra carries the chosen number, 2 for "2. La puerta".
        assertEquals(2, episode.getIntent().getIntExtra("episode", 0));

        // The movie: the first server is down, so the player falls through to the next one.
        Intent movieIntent = VodDetailActivity.intentFor(vod, titleNamed("el-viaje", "El Viaje", "2021"));
        final VodDetailActivity movie = Robolectric.buildActivity(VodDetailActivity.class, movieIntent).setup().get();
        TestSupport.waitFor("play button", () -> TestSupport.texts(movie.content).contains("▶ Reproducir"));
        // Adds the movie to my list, which the "Mi lista" row below must then show.
        movie.myListBtn.performClick();
        TestSupport.click(movie.content, "▶ Reproducir");
        ActivityController<VodPlayerActivity> playCtl = pick(movie, "Caído · lat");
        final ZukoPlayer p = playerOf(playCtl.get());
        TestSupport.waitFor("movie plays on the next server", p::isPlaying);
        // The "Continuar viendo" row checked below depends on the position reached by this seek,
        // after the player screen is torn down.
        p.seekToMs(120000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        playCtl.pause().stop().destroy();

        // Pausing and resuming the catalogue comes before the waits, which expect the lists to
        // appear afterwards.
        vodCtl.pause().resume();
        TestSupport.waitFor("lists", () -> TestSupport.texts(vod.content).contains("Mi lista"));
        List<String> shown = TestSupport.texts(vod.content);
        // Each header is followed in the text list by the first entry under it, so index + 1 reads
        // that entry.
        int cont = shown.indexOf("Continuar viendo"), mine = shown.indexOf("Mi lista");
        assertTrue(cont >= 0 && shown.get(cont + 1).startsWith("El Viaje (2021)  · 10%"));
        assertEquals("El Viaje (2021)", shown.get(mine + 1));

        // Played to its end, the movie stops there instead of starting again.
        ShadowDialog.reset();
        // ShadowDialog.reset clears the earlier picker, so pick waits for the new dialog and not
        // the stale one.
        TestSupport.click(movie.content, "▶ Reproducir");
        final ZukoPlayer again = playerOf(pick(movie, "Local · lat").get());
        TestSupport.waitFor("movie plays again", again::isPlaying);
        // Seeks to 200 ms before the end, so the end arrives quickly.
        again.seekToMs(again.getDurationMs() - 200);
        TestSupport.waitFor("movie ends", () -> !again.isPlaying());
        // A real sleep and a one-second looper idle let any late callback run, and the assertion
        // that follows rules out playback starting again.
        Thread.sleep(1000);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(!again.isPlaying() && again.getPositionMs() == again.getDurationMs());
    }

    /**
     * Only slug, title and year are set; every other field keeps its default.
     */
    private static VodSource.Title titleNamed(String slug, String name, String year) {
        VodSource.Title t = new VodSource.Title();
        t.slug = slug; t.title = name; t.year = year;
        return t;
    }
}
