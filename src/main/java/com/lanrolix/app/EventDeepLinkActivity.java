/*
 * Control goes from onCreate to find (the cached list first, then one fetch), then to open, which
 * checks that the event is live and chooses between direct play and OptionPicker. Next comes play,
 * which sends event-player pages to SignalSearchActivity and direct stream addresses to
 * PlayerActivity. The fields event and option carry the choice across these steps so openPlayer
 * and onActivityResult can use it. A dead end shows a toast and finishes.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Opened from an event notification (extra event_id): finds the event in the cached list, or
 * fetches it, and plays it as a tap in the events list does — the option picker when there are
 * several, SignalSearchActivity for an event player, PlayerActivity for the stream.
 */
public class EventDeepLinkActivity extends Activity {

    /**
     * Lets onActivityResult tell the signal search's answer from any other.
     */
    private static final int REQ_SIGNAL_SEARCH = 9101;
    private EventItem event;
    private EventItem.Option option;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (SecurityCheck.blockIfTampered(this)) return;
        final String id = getIntent().getStringExtra("event_id");
        if (id == null || id.isEmpty()) { finish(); return; }
        EventItem found = find(FirebaseEvents.getCached(this), id);
        // A cached hit opens without touching the network.
        if (found != null) { open(found); return; }
        FirebaseEvents.fetchAsync(this, new FirebaseEvents.Callback() {
            @Override public void onResult(List<EventItem> items, boolean fromDiskCache) {
                // The fetch answers on a later turn; by then the user may have left.
                if (isFinishing()) return;
                EventItem e = find(items, id);
                if (e != null) { open(e); return; }
                Toast.makeText(EventDeepLinkActivity.this, R.string.error_play, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private static EventItem find(List<EventItem> items, String id) {
        if (items == null) return null;
        for (EventItem e : items) if (e != null && id.equals(e.id)) return e;
        return null;
    }

    private void open(final EventItem item) {
        event = item;
        int state = item.state(System.currentTimeMillis());
        // With the default duration and a start at 20:00: at 19:40 the state is 0 and the start
        // time is shown, at 19:50 it is 1, and at 23:00 it is 2.
        if (state != 1) {
            Toast.makeText(this, state == 0 ? getString(R.string.event_starts_at, item.startLabel())
                    : getString(R.string.event_finished_toast), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        List<EventItem.Option> options = item.playOptions();
        // When no option has a URL, the event's own embedUrl becomes a single option.
        if (options.isEmpty() && item.embedUrl != null && !item.embedUrl.trim().isEmpty()) {
            options = Collections.singletonList(new EventItem.Option("Opción 1", item.embedUrl));
        }
        // A single option plays at once; only with two or more does the picker appear.
        if (options.size() == 1) { play(options.get(0)); return; }
        if (options.isEmpty()) { fail(); return; }
        OptionPicker.show(this, item.displayTitle(), options, DeviceMode.isTv(this), new OptionPicker.Listener() {
            @Override public void onPick(EventItem.Option o) { play(o); }
        });
    }

    private void play(EventItem.Option opt) {
        option = opt;
        String embed = opt == null || opt.embedUrl == null ? "" : opt.embedUrl.trim();
        if (EventStreamResolver.isEventPlayerUrl(embed)) {
            // Passes all of event.options, not only the playable ones, so the search screen can
            // offer the others. When the event has no options, the chosen one alone is sent.
            List<EventItem.Option> all = event.options != null && !event.options.isEmpty()
                    ? event.options : new ArrayList<EventItem.Option>(Collections.singletonList(opt));
            // Parallel arrays indexed alike, with null fields turned into "", because the extras
            // carry plain string arrays.
            String[] labels = new String[all.size()], urls = new String[all.size()], referers = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                labels[i] = all.get(i).label == null ? "" : all.get(i).label;
                urls[i] = all.get(i).embedUrl == null ? "" : all.get(i).embedUrl;
                referers[i] = all.get(i).referer == null ? "" : all.get(i).referer;
            }
            Intent i = new Intent(this, SignalSearchActivity.class);
            i.putExtra("embed_url", embed);
            i.putExtra("event_title", event.displayTitle());
            i.putExtra("option_labels", labels);
            i.putExtra("option_urls", urls);
            i.putExtra("option_referers", referers);
            i.putExtra("is_tv", DeviceMode.isTv(this));
            startActivityForResult(i, REQ_SIGNAL_SEARCH);
            return;
        }
        if (EventStreamResolver.isDirectStreamUrl(embed)) {
            // An empty referer is passed on as null.
            SharedPlayer.setEventReferer(opt.referer.isEmpty() ? null : opt.referer);
            openPlayer(embed);
            return;
        }
        // The address is neither a player page nor a direct stream.
        fail();
    }

    private void openPlayer(String url) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("channel_url", url);
        i.putExtra("channel_name", event.displayTitle());
        i.putExtra("channel_id", "event:" + event.id);
        i.putExtra("event_option_label", option == null ? "" : option.label);
        startActivity(i);
        // Closing here means Back from the player skips this screen, which shows nothing of its
        // own.
        finish();
    }

    private void fail() {
        Toast.makeText(this, R.string.error_play, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SIGNAL_SEARCH) return;
        String url = data == null ? null : data.getStringExtra("resolved_url");
        if (res == RESULT_OK && url != null && !url.trim().isEmpty()) { openPlayer(url.trim()); return; }
        // more_options reruns open on the same event. It re-checks the live state and shows the
        // picker again, or, with one option, searches again.
        if (data != null && data.getBooleanExtra("more_options", false)) { open(event); return; }
        // A cancelled search, or one with no address and no request for other options, ends here.
        finish();
    }
}
