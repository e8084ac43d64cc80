/*
 * Holds one agenda event that fromJson reads from a JSON object, with the object's key passed in
 * as id, and derives the live window, the playable options and display strings from it. Missing
 * string fields become "". A missing or non-positive durationMin keeps DEFAULT_DURATION_MS.
 * options stays null when the record has no options array. state, liveFromMs and endTimeMs all
 * derive from startTime and durationMs.
 */
package com.lanrolix.app;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** One event of the agenda, as stored under "events/<id>" in the database. */
public class EventItem {

    /** Events count as live this long before their start time. */
    static final long LIVE_LEAD_MS = 15 * 60_000L;
    /** Length of an event when the record gives none. */
    static final long DEFAULT_DURATION_MS = 3 * 60 * 60_000L;

    /** One way to watch the event. */
    public static class Option {
        public final String label;
        public final String embedUrl;
        /**
         * Not final, because fromJson sets it after construction. "" means no referer.
         */
        public String referer = "";

        public Option(String label, String embedUrl) {
            this.label = label == null ? "" : label;
            this.embedUrl = embedUrl == null ? "" : embedUrl;
        }
    }

    public String id = "";
    public String title = "";
    public String league = "";
    public String team1 = "";
    public String team2 = "";
    /**
     * Epoch milliseconds, compared against System.currentTimeMillis; 0 when the record has none.
     */
    public long startTime;
    public long durationMs = DEFAULT_DURATION_MS;
    public String embedUrl = "";
    /**
     * Null when the record has no options array, and a list (possibly empty) when it has one;
     * playOptions handles both.
     */
    public List<Option> options;
    public String logoLeague = "";
    public String logo1 = "";
    public String logo2 = "";
    public boolean featured;

    static EventItem fromJson(String id, JSONObject o) {
        EventItem e = new EventItem();
        e.id = id == null ? "" : id;
        e.title = o.optString("title", "");
        e.league = o.optString("league", "");
        e.team1 = o.optString("team1", "");
        e.team2 = o.optString("team2", "");
        e.startTime = o.optLong("startTime", 0L);
        long minutes = o.optLong("durationMin", 0L);
        // durationMin 90 gives 90 × 60,000 = 5,400,000 ms. A value of 0 or below keeps three
        // hours.
        if (minutes > 0) e.durationMs = minutes * 60_000L;
        e.embedUrl = o.optString("embedUrl", "");
        e.logoLeague = o.optString("logoLeague", "");
        e.logo1 = o.optString("logo1", "");
        e.logo2 = o.optString("logo2", "");
        e.featured = o.optBoolean("featured", false);
        JSONArray opts = o.optJSONArray("options");
        if (opts != null) {
            e.options = new ArrayList<>();
            for (int i = 0; i < opts.length(); i++) {
                JSONObject oo = opts.optJSONObject(i);
                // Entries that are not objects are skipped, so list positions can differ from the
                // array's.
                if (oo == null) continue;
                Option op = new Option(oo.optString("label", ""), oo.optString("embedUrl", ""));
                op.referer = oo.optString("referer", "");
                e.options.add(op);
            }
        }
        return e;
    }

    public long liveFromMs() { return startTime - LIVE_LEAD_MS; }

    public long endTimeMs() { return startTime + durationMs; }

    /** 0 upcoming, 1 live, 2 finished. */
    public int state(long nowMs) {
        // The live window includes its start and excludes its end. With a start at 20:00 and 90
        // minutes, the event is live from 19:45 up to but not including 21:30, and 21:30 itself
        // returns 2.
        if (nowMs < liveFromMs()) return 0;
        if (nowMs < endTimeMs()) return 1;
        return 2;
    }

    /** The options that can be played: those with a URL. */
    public List<Option> playOptions() {
        List<Option> out = new ArrayList<>();
        if (options == null) return out;
        for (Option o : options) {
            // Blank URLs are dropped. The result is always a new list, empty rather than null.
            if (o != null && o.embedUrl != null && !o.embedUrl.trim().isEmpty()) out.add(o);
        }
        return out;
    }

    public String displayTitle() {
        // Both team names are needed for the "vs" form; otherwise title, then league, which can
        // itself be "".
        if (!team1.isEmpty() && !team2.isEmpty()) return team1 + " vs " + team2;
        if (!title.isEmpty()) return title;
        return league;
    }

    /** Start time as HH:mm, with the day when it is not today. */
    public String startLabel() {
        Calendar now = Calendar.getInstance();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(startTime);
        // Both calendars use the default time zone. The same year and day of year count as today.
        boolean today = now.get(Calendar.YEAR) == at.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == at.get(Calendar.DAY_OF_YEAR);
        String pattern = today ? "HH:mm" : "EEE d HH:mm";
        // A Spanish locale gives weekday names in Spanish for days other than today.
        return new SimpleDateFormat(pattern, new Locale("es")).format(new Date(startTime));
    }

    /** Date and time for the clock pill. */
    public String startDateLabel() {
        return new SimpleDateFormat("d MMM · HH:mm", new Locale("es")).format(new Date(startTime));
    }

    /** Initial of a team name for its placeholder crest. */
    public static String letterOf(String teamName) {
        if (teamName == null) return "?";
        String t = teamName.trim();
        // Only the first character of the trimmed name is used: " real " gives "R", and a blank
        // name gives "?".
        return t.isEmpty() ? "?" : t.substring(0, 1).toUpperCase(Locale.ROOT);
    }
}
