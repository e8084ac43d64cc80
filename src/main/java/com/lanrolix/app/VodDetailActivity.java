package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One movie or series: poster, data, my-list toggle, continue button, and the episodes of each
 * season. Play lists the servers and starts VodPlayerActivity on the chosen one.
 */
public class VodDetailActivity extends Activity {

    VodSource.Title title;
    VodSource.Detail detail;
    LinearLayout content;
    TextView myListBtn;
    private boolean tv;

    /** 75000 → "1:15", 3725000 → "1:02:05". */
    public static String formatMs(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = s / 60 % 60, sec = s % 60;
        return h > 0 ? String.format(java.util.Locale.ROOT, "%d:%02d:%02d", h, m, sec)
                : String.format(java.util.Locale.ROOT, "%d:%02d", m, sec);
    }

    static Intent intentFor(Context c, VodSource.Title t) {
        Intent it = new Intent(c, VodDetailActivity.class);
        it.putExtra("slug", t.slug); it.putExtra("title", t.title);
        it.putExtra("year", t.year); it.putExtra("rating", t.rating);
        it.putExtra("poster", t.poster); it.putExtra("type", t.type);
        it.putExtra("source", t.source); it.putExtra("tmdb", t.tmdbId);
        return it;
    }

    private static String str(Intent it, String k, String def) {
        String v = it.getStringExtra(k);
        return v == null ? def : v;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        tv = DeviceMode.isTv(this);
        Intent it = getIntent();
        title = new VodSource.Title();
        title.slug = str(it, "slug", ""); title.title = str(it, "title", "");
        title.year = str(it, "year", ""); title.rating = str(it, "rating", "");
        title.poster = str(it, "poster", ""); title.type = str(it, "type", "movie");
        title.source = str(it, "source", "serieskao"); title.tmdbId = str(it, "tmdb", "");

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(VodUi.BLACK);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = VodUi.dp(this, 20);
        content.setPadding(pad, pad, pad, pad);
        scroll.addView(content);
        setContentView(scroll);

        ImageView poster = new ImageView(this);
        content.addView(poster, new LinearLayout.LayoutParams(VodUi.dp(this, 140), VodUi.dp(this, 200)));
        LogoLoader.loadInto(poster, null, title.poster);
        content.addView(VodUi.text(this, title.title, tv ? 28 : 22, 0xFFFFFFFF, true));
        String meta = title.year + (title.rating.isEmpty() ? "" : "  ★ " + title.rating);
        content.addView(VodUi.text(this, meta, 15, VodUi.MUTED, false));
        myListBtn = VodUi.outlineButton(this, "", tv);
        myListBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                boolean added = VodStore.toggleMyList(VodDetailActivity.this, title);
                Toast.makeText(VodDetailActivity.this, added ? "Agregado a Mi lista" : "Quitado de Mi lista", Toast.LENGTH_SHORT).show();
                updateMyList();
            }
        });
        content.addView(myListBtn, spaced());
        updateMyList();
        final TextView loadingText = VodUi.text(this, "Cargando…", 15, VodUi.MUTED, false);
        content.addView(loadingText);
        VodSource.detail(title, new VodSource.Callback<VodSource.Detail>() {
            @Override public void onOk(VodSource.Detail d) {
                if (isFinishing()) return;
                content.removeView(loadingText);
                detail = d;
                showDetail();
            }
            @Override public void onErr(String message) {
                loadingText.setText(message);
            }
        });
    }

    private LinearLayout.LayoutParams spaced() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = VodUi.dp(this, 12);
        return lp;
    }

    private void updateMyList() {
        myListBtn.setText(VodStore.inMyList(this, title) ? "✓ En Mi lista" : "+ Mi lista");
    }

    private void showDetail() {
        if (!detail.overview.isEmpty()) content.addView(VodUi.text(this, detail.overview, 15, 0xFFDDDDDD, false));
        for (VodStore.ContinueItem c : VodStore.continueWatching(this)) {
            if (!VodStore.sameTitle(c.title, title)) continue;
            final int s = c.season, e = c.episode;
            String label = "▶ Continuar " + (s > 0 ? "T" + s + "E" + e + " " : "") + "(" + formatMs(c.positionMs) + ")";
            content.addView(playButton(label, s, e, true), spaced());
            break;
        }
        if (detail.seasons.isEmpty()) {
            content.addView(playButton("▶ Reproducir", 0, 0, false), spaced());
            return;
        }
        for (Map.Entry<Integer, List<VodSource.Episode>> season : detail.seasons.entrySet()) {
            content.addView(VodUi.text(this, "Temporada " + season.getKey(), 18, VodUi.GOLD, true), spaced());
            for (VodSource.Episode ep : season.getValue()) {
                String label = ep.number + ". " + (ep.name.isEmpty() ? "Capítulo " + ep.number : ep.name);
                content.addView(playButton(label, ep.season, ep.number, false), spaced());
            }
        }
    }

    private TextView playButton(String label, final int season, final int episode, boolean gold) {
        TextView btn = gold || detail.seasons.isEmpty() ? VodUi.goldButton(this, label, tv) : VodUi.outlineButton(this, label, tv);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { chooseServer(season, episode); }
        });
        return btn;
    }

    /** Lists the servers of the movie or episode; the chosen one starts the player. */
    void chooseServer(final int season, final int episode) {
        VodSource.servers(detail, season, episode, new VodSource.Callback<List<VodSource.Server>>() {
            @Override public void onOk(final List<VodSource.Server> servers) {
                if (isFinishing()) return;
                List<EventItem.Option> options = new ArrayList<EventItem.Option>();
                for (int i = 0; i < servers.size(); i++) options.add(new EventItem.Option(servers.get(i).label(), String.valueOf(i)));
                OptionPicker.show(VodDetailActivity.this, "Elige un servidor", options, tv, new OptionPicker.Listener() {
                    @Override public void onPick(EventItem.Option o) {
                        int index = Integer.parseInt(o.embedUrl);
                        VodStore.setLastLanguage(VodDetailActivity.this, servers.get(index).lang);
                        VodPlayerActivity.open(VodDetailActivity.this, title, detail, season, episode, servers, index);
                    }
                });
            }
            @Override public void onErr(String message) {
                Toast.makeText(VodDetailActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
