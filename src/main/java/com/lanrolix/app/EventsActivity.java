/*
 * Shows a list of sports events built in code, one card per event with the league, a state badge,
 * team logos and the local start time. On creation it paints the cached list first, then asks
 * FirebaseEvents for a fresh one, and each callback rebuilds every row through buildRows. A
 * self-reposting 30-second runnable repaints badges and times from each row's tagged EventItem
 * without rebuilding the list. Tapping a playable event either opens PlayerActivity directly or
 * hands all its options to SignalSearchActivity, whose answer returns through onActivityResult
 * using the pending fields.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pantalla de partidos: lista de eventos deportivos con estados
 * (EN VIVO / PRÓXIMO / FINALIZADO), liga con icono y badge de destacado,
 * enfrentamiento con logos circulares (inicial en dorado como respaldo o
 * logo real), hora local y opciones de reproducción bajo demanda.
 * Reproduce con PlayerActivity usando el canal sintético event:{id}.
 */
public class EventsActivity extends Activity {

    private static final int COLOR_BLACK = 0xFF0A0A0A;
    private static final int COLOR_RED = 0xFFE50914;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF9A9A9A;
    private static final int COLOR_SURFACE = 0xFF1E1E1E;
    private static final int COLOR_GOLD = 0xFFD4AF37;

    /**
     * Views found in onCreate; the methods that touch them null-check each one, so a layout
     * missing any of them degrades instead of crashing.
     */
    private LinearLayout eventsContainer;
    private TextView tvLoading;
    private View loadingEvents;
    private TextView tvError;
    private View emptyCard;

    /**
     * Replaced wholesale by the cache or by a fetch result, never edited here; buildRows always
     * renders whatever list is current.
     */
    private List<EventItem> events = new ArrayList<>();
    /**
     * Maps each row card to its state badge so refreshBadges can restyle it without rebuilding.
     * Each card's tag is its EventItem. Both maps are cleared in buildRows, so they only hold rows
     * that are currently attached.
     */
    private final Map<View, TextView> rowBadges = new HashMap<>();
    private final Map<View, TextView> rowTimes = new HashMap<>();
    /**
     * True from the moment a signal search starts until onActivityResult or a launch failure
     * resets it. While it is true, onEventTap drops taps, so a second search cannot be stacked on
     * the first.
     */
    private boolean resolving = false;

    /**
     * Request code that onActivityResult matches; results for any other code are ignored.
     */
    private static final int REQ_SIGNAL_SEARCH = 9101;
    private EventStreamResolver resolver;
    /**
     * These three fields are kept across the SignalSearchActivity round trip. pendingEvent and
     * pendingOption open the player, and pendingOptions reopens the picker.
     */
    private EventItem pendingEvent;
    private EventItem.Option pendingOption;
    private List<EventItem.Option> pendingOptions;

    /**
     * Main-looper handler that runs stateTick, so badge and time updates touch views on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // If the layout cannot be inflated, the screen closes and returns before any
            // findViewById call runs.
            setContentView(R.layout.activity_events);
        } catch (Throwable e) {
            finish();
            return;
        }

        eventsContainer = findViewById(R.id.eventsContainer);
        tvLoading = findViewById(R.id.tvEventsLoading);
        loadingEvents = findViewById(R.id.loadingEvents);
        tvError = findViewById(R.id.tvEventsError);
        emptyCard = findViewById(R.id.eventsEmptyCard);

        // Back and Home both just finish this screen, returning to whatever activity opened it.
        findViewById(R.id.btnBackEvents).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); UiPolish.fadeTransition(EventsActivity.this); }
        });
        findViewById(R.id.btnRefreshEvents).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(EventsActivity.this, R.string.updating_events, Toast.LENGTH_SHORT).show();
                loadEvents();
            }
        });

        findViewById(R.id.navHome).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); UiPolish.fadeTransition(EventsActivity.this); }
        });
        // Pestaña actual: vuelve al principio de la lista.
        findViewById(R.id.navTv).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Failure to find or scroll the view is swallowed, so the tap simply does nothing.
                try { findViewById(R.id.scrollEvents).scrollTo(0, 0); } catch (Throwable ignored) {}
            }
        });
        // Movies opens VodActivity on top without finishing this screen.
        findViewById(R.id.navPelis).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(EventsActivity.this, VodActivity.class));
                UiPolish.fadeTransition(EventsActivity.this);
            }
        });
        findViewById(R.id.navProfile).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    startActivity(new Intent(EventsActivity.this, ProfileActivity.class));
                    UiPolish.fadeTransition(EventsActivity.this);
                } catch (Throwable e) {
                    // Opening the profile can fail without closing this screen; the error is
                    // logged and a toast is shown.
                    Log.e("LanroLixEvents", "No se pudo abrir el Perfil", e);
                    Toast.makeText(EventsActivity.this, "No se pudo abrir el Perfil",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Respaldo de última lista buena (stale-first) y refresco remoto.
        List<EventItem> cached = FirebaseEvents.getCached(this);
        // With an empty cache the container keeps no children, which makes the first fetched build
        // the staggered one.
        if (!cached.isEmpty()) {
            events = cached;
            buildRows();
        }

        // The fetch runs even when cached rows are already shown, so stale data is replaced once
        // the new list arrives.
        loadEvents();

        // Revalida estados (LIVE → finalizado) sin esperar al fetch.
        uiHandler.postDelayed(stateTick, 30000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticker; otherwise stateTick would keep reposting itself after the views are
        // gone.
        try { uiHandler.removeCallbacks(stateTick); } catch (Throwable ignored) {}
        cancelResolver();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req != REQ_SIGNAL_SEARCH) return;
        try {
            resolving = false; // success o cancel, se resetea
            // A RESULT_OK with a non-blank resolved_url plays the trimmed URL for the remembered
            // event and option. A missing or blank URL falls through, and nothing is opened.
            if (res == Activity.RESULT_OK && data != null && pendingEvent != null) {
                String playable = data.getStringExtra("resolved_url");
                if (playable != null && !playable.trim().isEmpty()) {
                    openPlayer(playable.trim(), pendingEvent, pendingOption);
                    return;
                }
            }
            // A cancel that carries more_options=true means the user asked for another choice. The
            // picker reopens with the full list that resolveAndPlay saved.
            if (res == Activity.RESULT_CANCELED && data != null
                    && data.getBooleanExtra("more_options", false)
                    && pendingEvent != null && pendingOptions != null && !pendingOptions.isEmpty()) {
                showOptionSelector(pendingEvent, pendingOptions);
            }
        } catch (Throwable ignored) {
            resolving = false;
        }
    }

    private void loadEvents() {
        try {
            // Refresco remoto; si llega lista, sustituye a la actual.
            FirebaseEvents.fetchAsync(this, new FirebaseEvents.Callback() {
                @Override public void onResult(List<EventItem> result, boolean fromRemote) {
                    if (result != null) events = result;
                    buildRows();
                }
            });
        } catch (Throwable e) {
            buildRows();
        }
    }

    private void buildRows() {
        try {
            if (eventsContainer == null) return;
            // Si veníamos sin ninguna fila (no había cache al arrancar), la
            // siguiente entrada entra escalonada; los refrescos sobre una
            // lista ya visible son silenciosos.
            boolean firstBuild = eventsContainer.getChildCount() == 0;
            // The child count must be read before this clear; after it, every build would look
            // like a first build.
            eventsContainer.removeAllViews();
            // The old rows are detached, so their badge and time entries are dropped to keep the
            // maps in step with the screen.
            rowBadges.clear();
            rowTimes.clear();
            hideLoadingEvents();
            // A null or empty list shows only the empty card and adds no rows.
            if (events == null || events.isEmpty()) {
                if (emptyCard != null) emptyCard.setVisibility(View.VISIBLE);
                return;
            }
            if (emptyCard != null) emptyCard.setVisibility(View.GONE);
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < events.size(); i++) {
                View row = createEventRow(events.get(i));
                // createEventRow returns null on failure; such events are skipped, so one bad item
                // does not blank the whole list.
                if (row != null) {
                    eventsContainer.addView(row);
                    rows.add(row);
                }
            }
            if (firstBuild) UiPolish.staggerRows(rows, false);
            // Rows are added with unstyled badges, and this call gives them their first text and
            // colors.
            refreshBadges();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Sets the loading message and shows the loading view; hideLoadingEvents is the counterpart
     * called at the start of every build.
     */
    private void showLoadingEvents(int messageRes) {
        try {
            if (tvLoading != null) tvLoading.setText(messageRes);
            if (loadingEvents != null) loadingEvents.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
        }
    }

    private void hideLoadingEvents() {
        try {
            if (loadingEvents != null) loadingEvents.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    // ---------------- Estados y estado de filas ----------------

    /**
     * Revalida los badges de todas las filas contra la hora actual; un handler
     * dedicado (ticker de 30s) los mantiene al día y evita reconstruir la
     * lista.
     */
    private void refreshBadges() {
        try {
            // One timestamp is used for the whole pass, so all rows judge their state against the
            // same instant.
            long now = System.currentTimeMillis();
            for (java.util.Iterator<Map.Entry<View, TextView>> it = rowBadges.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<View, TextView> entry = it.next();
                Object tag = entry.getKey().getTag();
                // Keys whose tag is not an EventItem are skipped, leaving their badge as it was.
                if (!(tag instanceof EventItem)) continue;
                EventItem ev = (EventItem) tag;
                // The state from EventItem.state(now) is turned into text and colors by
                // styleBadge.
                styleBadge(entry.getValue(), ev.state(now));
            }
            // Hora de inicio en hora local del dispositivo, repintada en cada
            // pasada del ticker.
            for (java.util.Iterator<Map.Entry<View, TextView>> it = rowTimes.entrySet().iterator();
                 it.hasNext(); ) {
                Map.Entry<View, TextView> entry = it.next();
                Object tag = entry.getKey().getTag();
                if (!(tag instanceof EventItem)) continue;
                entry.getValue().setText(((EventItem) tag).startDateLabel());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Each run repaints and then schedules the next run 30000 ms later. It is first posted from
     * onCreate and removed in onDestroy. It never rebuilds rows, so scroll position and loaded
     * logos stay untouched.
     */
    private final Runnable stateTick = new Runnable() {
        @Override public void run() {
            refreshBadges();
            uiHandler.postDelayed(this, 30000); // 30s
        }
    };

    // ---------------- Construcción de filas ----------------

    private int dp(int v) {
        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 2.75, dp(14) =
        // 38.5 + 0.5 = 39.0, giving 39. At density 1.5, dp(3) = 4.5 + 0.5 = 5.0, giving 5.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Builds one vertical card: header, matchup, then the date pill. The card is registered in
     * rowBadges and rowTimes and returns null if any step throws.
     */
    private View createEventRow(final EventItem item) {
        try {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackgroundResource(R.drawable.card_channel);
            row.setClickable(true);
            row.setFocusable(true);
            int pad = dp(14);
            row.setPadding(pad, pad, pad, pad);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(10);
            row.setLayoutParams(rowLp);
            // The tag is what refreshBadges reads to recompute this card's state and time.
            row.setTag(item);

            // Header: logo liga + nombre liga + badge estado + destacado
            LinearLayout header = new LinearLayout(this);
            header.setOrientation(LinearLayout.HORIZONTAL);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setLayoutParams(new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            // The league logo is only created for a non-empty URL. It starts hidden and, unlike
            // the team logos, is passed to LogoLoader with no fallback view.
            if (item.logoLeague != null && !item.logoLeague.isEmpty()) {
                ImageView leagueLogo = new ImageView(this);
                leagueLogo.setVisibility(View.GONE);
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(dp(22), dp(22));
                llp.rightMargin = dp(6);
                leagueLogo.setLayoutParams(llp);
                header.addView(leagueLogo);
                LogoLoader.loadInto(leagueLogo, null, item.logoLeague);
            }

            TextView league = new TextView(this);
            // An empty league name falls back to the generic events string.
            league.setText(item.league.isEmpty() ? getString(R.string.events) : item.league);
            league.setTextColor(COLOR_GOLD);
            league.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            league.setTypeface(null, Typeface.BOLD);
            league.setAllCaps(true);
            // Zero width with weight 1 gives the league name all the leftover width, pushing the
            // state and featured badges to the right end.
            LinearLayout.LayoutParams leagueLp = new LinearLayout.LayoutParams(0,
                    LayoutParams.WRAP_CONTENT, 1);
            league.setLayoutParams(leagueLp);
            header.addView(league);

            TextView badge = new TextView(this);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setPadding(dp(8), dp(3), dp(8), dp(3));
            // The badge is added without text; refreshBadges, called at the end of buildRows,
            // styles it.
            header.addView(badge);
            if (item.featured) header.addView(featuredBadge());

            row.addView(header);
            rowBadges.put(row, badge);

            // Enfrentamiento: logo(40) + nombre ... vs ... nombre + logo(40)
            LinearLayout vsRow = new LinearLayout(this);
            vsRow.setOrientation(LinearLayout.HORIZONTAL);
            vsRow.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams vslp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            vslp.topMargin = dp(10);
            vsRow.setLayoutParams(vslp);

            // The matchup is mirrored: logo and name for team one, then "vs", then the
            // right-aligned name and logo for team two.
            vsRow.addView(teamBox(item.logo1, item.team1, true));
            vsRow.addView(teamNameView(item.team1));

            TextView vs = new TextView(this);
            vs.setText("vs");
            vs.setTextColor(COLOR_MUTED);
            vs.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            vs.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams vsLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            vsLp.leftMargin = dp(8);
            vsLp.rightMargin = dp(8);
            vs.setLayoutParams(vsLp);
            vsRow.addView(vs);

            TextView teamTwo = teamNameView(item.team2);
            // Right alignment keeps the second team's name against its own logo.
            teamTwo.setGravity(Gravity.RIGHT);
            vsRow.addView(teamTwo);
            vsRow.addView(teamBox(item.logo2, item.team2, false));

            row.addView(vsRow);

            // Fecha y hora de inicio (hora local del dispositivo), siempre
            // visible. Se refresca en refreshBadges.
            TextView dateLine = new TextView(this);
            dateLine.setText(item.startDateLabel());
            dateLine.setTextColor(COLOR_WHITE);
            dateLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            dateLine.setBackgroundResource(R.drawable.pill_count);
            dateLine.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock, 0, 0, 0);
            dateLine.setCompoundDrawablePadding(dp(6));
            dateLine.setPadding(dp(10), dp(4), dp(10), dp(4));
            LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            dlp.topMargin = dp(8);
            dateLine.setLayoutParams(dlp);
            row.addView(dateLine);
            rowTimes.put(row, dateLine);

            // The tap handler holds the same item the card was built from.
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    onEventTap(item);
                }
            });

            return row;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Caja-logo circular de un equipo: inicial como respaldo y logo real por
     * encima. */
    private FrameLayout teamBox(String logoUrl, String teamName, boolean leftSide) {
        FrameLayout box = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        if (leftSide) lp.rightMargin = dp(8);
        else lp.leftMargin = dp(8);
        box.setLayoutParams(lp);
        box.setBackgroundResource(R.drawable.logo_ring);

        TextView fallback = new TextView(this);
        fallback.setText(EventItem.letterOf(teamName));
        fallback.setBackgroundResource(R.drawable.logo_gold_circle);
        fallback.setGravity(Gravity.CENTER);
        fallback.setTextColor(COLOR_BLACK);
        fallback.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        fallback.setTypeface(null, Typeface.BOLD);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fallback.setLayoutParams(flp);
        box.addView(fallback);

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setBackgroundResource(R.drawable.logo_white_circle);
        // The image starts hidden, so at first only the gold initial shows; both views are passed
        // to LogoLoader.loadInto.
        logo.setVisibility(View.GONE);
        int p = dp(3);
        logo.setPadding(p, p, p, p);
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        logo.setLayoutParams(llp);
        box.addView(logo);

        LogoLoader.loadInto(logo, fallback, logoUrl);
        return box;
    }

    /** Nombre de equipo: hasta 3 líneas para nombres largos. */
    private TextView teamNameView(String name) {
        // A null or empty name shows a dash. Both names use width 0 and weight 1, so they split
        // the space left by the logos and "vs" equally.
        TextView t = new TextView(this);
        t.setText(name == null || name.isEmpty() ? "—" : name);
        t.setTextColor(COLOR_WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        t.setTypeface(null, Typeface.BOLD);
        t.setMaxLines(3);
        t.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * State 1 paints the live badge and state 0 the upcoming pill; any other value, including
     * unexpected ones, paints the finished pill.
     */
    private void styleBadge(TextView badge, int state) {
        if (badge == null) return;
        try {
            if (state == 1) { // en vivo
                badge.setText(R.string.event_live);
                badge.setBackgroundResource(R.drawable.badge_live);
                badge.setTextColor(COLOR_WHITE);
            } else if (state == 0) { // próximo
                badge.setText(R.string.event_upcoming);
                badge.setBackgroundResource(R.drawable.pill_upcoming);
                badge.setTextColor(COLOR_GOLD);
            } else {
                badge.setText(R.string.event_finished);
                badge.setBackgroundResource(R.drawable.pill_finished);
                badge.setTextColor(COLOR_MUTED);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Flame icon plus label in a pill, placed 6dp to the right of the state badge.
     */
    private LinearLayout featuredBadge() {
        LinearLayout badge = new LinearLayout(this);
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setBackgroundResource(R.drawable.badge_featured);
        badge.setPadding(dp(7), dp(3), dp(8), dp(3));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(6);
        badge.setLayoutParams(lp);

        ImageView flame = new ImageView(this);
        flame.setImageResource(R.drawable.ic_flame);
        LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(dp(13), dp(13));
        flame.setLayoutParams(flp);
        badge.addView(flame);

        TextView txt = new TextView(this);
        txt.setText(R.string.featured_badge);
        txt.setTextColor(COLOR_BLACK);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        txt.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = dp(3);
        txt.setLayoutParams(tlp);
        badge.addView(txt);
        return badge;
    }

    // ---------------- Reproducción ----------------

    private void onEventTap(final EventItem item) {
        if (item == null || resolving) return;
        hideError();
        int state = item.state(System.currentTimeMillis());
        if (state == 0) { // próximo
            Toast.makeText(this, getString(R.string.event_starts_at, item.startLabel()),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (state == 2) { // finalizado
            Toast.makeText(this, R.string.event_finished_toast, Toast.LENGTH_SHORT).show();
            return;
        }
        List<EventItem.Option> options = item.playOptions();
        if (options.isEmpty()) {
            if (item.embedUrl == null || item.embedUrl.trim().isEmpty()) {
                showError();
                return;
            }
            playOption(item, new EventItem.Option("Opción 1", item.embedUrl));
            return;
        }
        if (options.size() == 1) {
            playOption(item, options.get(0));
            return;
        }
        showOptionSelector(item, options);
    }

    /**
     * The choice goes through playOption like a direct tap. onActivityResult also calls this to
     * re-offer the options after a search.
     */
    private void showOptionSelector(final EventItem item, final List<EventItem.Option> options) {
        try {
            OptionPicker.show(this, item.displayTitle(), options, false, new OptionPicker.Listener() {
                @Override public void onPick(EventItem.Option option) {
                    playOption(item, option);
                }
            });
        } catch (Throwable e) {
            // El selector no debe tumbar la pantalla.
        }
    }

    /**
     * The embed URL is trimmed first. Event-player pages go through the resolver screen and direct
     * stream URLs play at once. A null option, an empty URL or any other URL shows the error.
     */
    private void playOption(EventItem item, EventItem.Option opt) {
        if (opt == null) { showError(); return; }
        String embed = opt.embedUrl == null ? "" : opt.embedUrl.trim();
        if (embed.isEmpty()) { showError(); return; }
        if (EventStreamResolver.isEventPlayerUrl(embed)) {
            resolveAndPlay(item, opt, embed);
            return;
        }
        if (EventStreamResolver.isDirectStreamUrl(embed)) {
            // Ya es un stream directo: referer de evento en SharedPlayer y a reproducir.
            SharedPlayer.setEventReferer(opt.referer.isEmpty() ? null : opt.referer);
            openPlayer(embed, item, opt);
            return;
        }
        // No es ni player de evento ni stream directo: no se puede reproducir aquí.
        showError();
    }

    /**
     * Resuelve la señal en SignalSearchActivity, pasándole todas las opciones
     * del evento. El resolved_url volverá por onActivityResult.
     */
    private void resolveAndPlay(EventItem item, EventItem.Option opt, String embed) {
        // The flag is set before anything else so repeated taps are dropped, and the catch clears
        // it again if the launch fails.
        resolving = true;
        cancelResolver();
        try {
            pendingEvent = item;
            pendingOption = opt;
            // The event's full option list is sent when it has any; otherwise a list holding just
            // the chosen option, as in the embedUrl fallback from onEventTap.
            pendingOptions = (item.options != null && !item.options.isEmpty())
                    ? item.options
                    : new ArrayList<EventItem.Option>(java.util.Collections.singletonList(opt));
            // Three parallel arrays share one index per option, with nulls sent as empty strings.
            // For example, two options where the second has no referer give referers {r1, ""}.
            String[] labels = new String[pendingOptions.size()];
            String[] urls = new String[pendingOptions.size()];
            String[] referers = new String[pendingOptions.size()];
            for (int i = 0; i < pendingOptions.size(); i++) {
                labels[i] = pendingOptions.get(i).label == null ? "" : pendingOptions.get(i).label;
                urls[i] = pendingOptions.get(i).embedUrl == null ? "" : pendingOptions.get(i).embedUrl;
                referers[i] = pendingOptions.get(i).referer == null ? "" : pendingOptions.get(i).referer;
            }
            Intent i = new Intent(this, SignalSearchActivity.class);
            // embed_url is the option to try first; the arrays let the search screen offer the
            // rest.
            i.putExtra("embed_url", embed);
            i.putExtra("event_title", item.displayTitle());
            i.putExtra("option_labels", labels);
            i.putExtra("option_urls", urls);
            i.putExtra("option_referers", referers);
            i.putExtra("is_tv", false);
            startActivityForResult(i, REQ_SIGNAL_SEARCH);
            UiPolish.fadeTransition(this);
        } catch (Throwable e) {
            resolving = false;
            showError();
        }
    }

    private void hideResolving() {
        hideLoadingEvents();
    }

    /**
     * The channel id is "event:" plus the event id, so id 42 gives "event:42". A null option sends
     * an empty label.
     */
    private void openPlayer(String url, EventItem item, EventItem.Option opt) {
        // Todo evento va al reproductor con canal sintético event:{id}.
        try {
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("channel_url", url);
            i.putExtra("channel_name", item.displayTitle());
            i.putExtra("channel_id", "event:" + item.id);
            i.putExtra("event_option_label", opt == null ? "" : opt.label);
            startActivity(i);
            UiPolish.fadeTransition(this);
        } catch (Throwable e) {
            showError();
        }
    }

    /**
     * Shows the inline error text and a toast; the text stays until hideError runs on the next
     * tap.
     */
    private void showError() {
        try {
            if (tvError != null) tvError.setVisibility(View.VISIBLE);
            Toast.makeText(this, R.string.error_play, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignored) {
        }
    }

    private void hideError() {
        try {
            if (tvError != null) tvError.setVisibility(View.GONE);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels and clears any current resolver, and clears the field even when cancel throws, so it
     * never keeps a half-cancelled resolver.
     */
    private void cancelResolver() {
        try {
            if (resolver != null) {
                resolver.cancel();
                resolver = null;
            }
        } catch (Throwable e) {
            resolver = null;
        }
    }
}
