/*
 * Robolectric tests of the home channel list and the events screen, each run against a local
 * database server that setUp starts on a fresh copy of the seed data and tearDown stops. Each test
 * builds an activity and polls with TestSupport.waitFor until the rows, which load asynchronously,
 * appear. It then drives chips, search and clicks, and reads the result back as strings through
 * chips, names and countRows. Storing the device as a phone before each test lets MainActivity
 * open the home screen instead of the first-run device question. Releasing SharedPlayer afterwards
 * keeps one test's playback from carrying into the next.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import dbserver.LocalDbServer;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private LocalDbServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        DeviceMode.setDevice(RuntimeEnvironment.getApplication(), "phone", "Celular");
    }

    @After
    public void tearDown() {
        SharedPlayer.release();
        // The offline test stops the server itself and sets the field to null, so this check keeps
        // tearDown from stopping it a second time.
        if (server != null) server.stop();
    }

    private static List<String> chips(MainActivity a) {
        ViewGroup row = (ViewGroup) a.findViewById(R.id.chipRow);
        List<String> out = new ArrayList<String>();
        // A chip's label is taken as the first visible text inside it.
        for (int i = 0; i < row.getChildCount(); i++) out.add(TestSupport.texts(row.getChildAt(i)).get(0));
        return out;
    }

    @Test
    public void homeListsFiltersSearchesAndCountsAView() throws Exception {
        final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View list = a.findViewById(R.id.listContainer);
        // Rows arrive asynchronously, so this waits until one known channel name shows before
        // asserting on the rest.
        TestSupport.waitFor("channels", () -> names(list).contains("Niños TV"));
        assertTrue(names(list).containsAll(java.util.Arrays.asList("Deportes Uno", "Gol Más", "Noticias 24", "Cine Clásico")));

        // Categories fold case, spaces and accents, follow the server's order, unknown last;
        // the Eventos chip survives the rebuild.
        assertEquals(java.util.Arrays.asList("Todos", "Favoritos", "Más popular", "Eventos", "Deportes", "Películas", "NOTICIAS", "Niños"), chips(a));
        TestSupport.click(a.findViewById(R.id.chipRow), "Deportes");
        // countRows counts how many of the six given names are shown, so 2 means the Deportes chip
        // left exactly two of them visible.
        assertEquals(2, countRows(list, "Deportes Uno", "Gol Más", "Noticias 24", "Cine Clásico", "Peli Acción", "Niños TV"));
        TestSupport.click(a.findViewById(R.id.chipRow), "Películas");
        assertTrue(names(list).contains("Peli Acción"));
        assertFalse(names(list).contains("Gol Más"));
        TestSupport.click(a.findViewById(R.id.chipRow), "Todos");

        a.findViewById(R.id.btnSearch).performClick();
        EditText search = (EditText) a.findViewById(R.id.etSearch);
        search.setText("noticias");
        // Of the three names checked, only Noticias 24 may remain for the lower-case query
        // "noticias".
        TestSupport.waitFor("search hit", () -> countRows(list, "Deportes Uno", "Noticias 24", "Niños TV") == 1);
        assertTrue(names(list).contains("Noticias 24"));
        search.setText("zzz");
        // With no match, the list shows the no-results string with the query filled in.
        TestSupport.waitFor("no result", () -> names(list).contains(a.getString(R.string.search_no_results, "zzz")));
        // Clearing the query brings the full list back, so the click below can find its row.
        search.setText("");

        TestSupport.click(list, "Noticias 24");
        // The test expects the server's counter for ch3 to read 8 once this one click has been
        // counted.
        TestSupport.waitFor("view counted", () -> Long.valueOf(8).equals(((Number) server.get("contadores/ch3")).longValue()));
        // endsWith lets the title carry text before the channel name.
        assertTrue(((android.widget.TextView) a.findViewById(R.id.tvHomePlayerTitle)).getText().toString().endsWith("Noticias 24"));

        // A row's logo rebound to a logo still loading drops the old picture and shows the letter.
        ImageView logo = new ImageView(a);
        // The view starts with a picture and the letter starts hidden, so the two assertions below
        // prove that loadInto changed both.
        TextView letter = new TextView(a);
        logo.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        letter.setVisibility(View.GONE);
        LogoLoader.loadInto(logo, letter, "http://127.0.0.1:" + TestSupport.PORT + "/logo/ch1.png");
        // This is checked right after loadInto returns, before any download could finish, so the
        // old bitmap must already be gone.
        assertNull(logo.getDrawable());
        assertEquals(View.VISIBLE, letter.getVisibility());
    }

    @Test
    public void withoutTheServerTheCachedListShowsWithTheOfflineNotice() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View list1 = first.findViewById(R.id.listContainer);
        TestSupport.waitFor("channels", () -> names(list1).contains("Niños TV"));
        // The first activity has already loaded and cached the list; stopping the server now makes
        // the second activity depend on that cache alone.
        server.stop();
        server = null;
        final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View list = second.findViewById(R.id.listContainer);
        // No wait is needed, because the cached rows are present as soon as setup returns.
        assertTrue(names(list).contains("Niños TV"));
        second.findViewById(R.id.btnRefresh).performClick();
        // A refresh with no server answering ends in the offline toast, while the cached rows
        // stay.
        TestSupport.waitFor("offline notice", () -> second.getString(R.string.channels_offline).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Row texts, without the mark of the playing row. */
    private static List<String> names(View list) {
        List<String> out = new ArrayList<String>();
        // Removing the "▶ " prefix lets the playing row match its plain channel name.
        for (String t : TestSupport.texts(list)) out.add(t.replace("▶ ", ""));
        return out;
    }

    @Test
    public void eventsScreenListsEachEventWithItsState() throws Exception {
        final EventsActivity e = Robolectric.buildActivity(EventsActivity.class).setup().get();
        final View list = e.findViewById(R.id.eventsContainer);
        // The joined text of the whole list is searched, so a team name matches even when it sits
        // inside a longer row text.
        TestSupport.waitFor("events", () -> TestSupport.texts(list).toString().contains("Halcones"));
        String shown = TestSupport.texts(list).toString();
        assertTrue(shown.contains("Águilas") && shown.contains("Leones"));
        // Each of the three state labels must appear at least once; the shown text is the failure
        // message.
        for (int state : new int[]{R.string.event_live, R.string.event_upcoming, R.string.event_finished}) {
            assertTrue(shown, shown.contains(e.getString(state)));
        }
    }

    private static int countRows(View list, String... names) {
        int n = 0;
        List<String> shown = names(list);
        // Each given name counts at most once, however many rows show it.
        for (String name : names) if (shown.contains(name)) n++;
        return n;
    }
}
