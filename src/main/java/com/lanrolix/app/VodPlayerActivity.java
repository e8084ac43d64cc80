/*
 * Plays one movie or episode full screen, trying a list of candidate servers in turn until one
 * resolves and plays. open packs the title, the server list and a season summary into Intent
 * extras, and onCreate rebuilds them, builds the overlay UI in code and starts playServer.
 * ZukoPlayer.Listener callbacks drive the spinner, the loading screen, the one-time resume seek,
 * server fallback and surface sizing. A main-thread Handler runs a five-second ticker that
 * refreshes the seek bar and saves progress, plus a delayed task that hides the controls. The
 * finished flag set in onDestroy makes late resolve callbacks, fallbacks and progress saves do
 * nothing.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class VodPlayerActivity extends Activity implements ZukoPlayer.Listener {
    private VodSource.Title title;
    private String vidurlPath = "";
    private List<VodSource.Server> servers = new ArrayList<VodSource.Server>();
    /**
     * serverIndex is the position in servers now being tried. attempts counts playServer calls
     * since the last reset, and tryNextServer stops once it reaches servers.size(). Example with 3
     * servers starting at index 1: index 1 (attempts 1), index 2 (2), index 0 (3), then attempts 3
     * >= 3 shows the failure screen.
     */
    private int serverIndex, season, episode, attempts;
    /**
     * Stays empty when no detail or no seasons were passed, as for a movie, and then nextEpisode
     * returns null.
     */
    private String seasonsSpec = "";

    private boolean isTv;
    private ZukoPlayer player;
    private TextureView surface;
    private FrameLayout rootView;
    private ProgressBar spinner;
    private TextView statusView, titleView, timeView;
    private TextView qualityBtn, nextBtn, aspectBtn;
    private SeekBar seekBar;
    private FrameLayout controls;
    private VodUi.Loading loading;
    /**
     * Index into ASPECT_NAMES (0 to 3), cycled by the aspect button and read by applyAspect.
     */
    private int aspectMode = 0;
    /**
     * Zero until onVideoSize reports a real size; while zero, applyAspect keeps the surface at
     * full size.
     */
    private int videoW = 0, videoH = 0;
    private boolean controlsVisible = true, playing = false, resumeApplied = false, finished = false;
    /**
     * Saved position for the current season and episode. onPlaying seeks to it once, guarded by
     * resumeApplied.
     */
    private long resumeMs = 0;

    /**
     * Main-looper handler, so the ticker and the hide task touch views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideControls = new Runnable() {
        @Override public void run() { setControlsVisible(false); }
    };
    /**
     * Reposts itself every 5000 ms. It is first posted in onCreate and only stops when onDestroy
     * removes it.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            updateProgressUi(); saveProgress();
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Intent extras cannot carry Server objects, so each server travels as four parallel string
     * arrays filled at the same index, and onCreate rebuilds the list by index. A detail whose
     * seasons map holds season 1 with 10 episodes and season 2 with 8 gives the extra "1:10,2:8".
     */
    public static void open(Activity from, VodSource.Title t, VodSource.Detail d,
                            int season, int episode, List<VodSource.Server> servers, int startIndex) {
        Intent it = new Intent(from, VodPlayerActivity.class);
        it.putExtra("slug", t.slug); it.putExtra("title", t.title);
        it.putExtra("year", t.year); it.putExtra("rating", t.rating);
        it.putExtra("poster", t.poster); it.putExtra("type", t.type);
        it.putExtra("source", t.source); it.putExtra("tmdb", t.tmdbId);
        // A null detail sends an empty vidurl path, and the seasons extra is then never added.
        it.putExtra("vidurl", d == null ? "" : d.vidurlPath);
        it.putExtra("season", season); it.putExtra("episode", episode);
        String[] labels = new String[servers.size()], embeds = new String[servers.size()];
        String[] langs = new String[servers.size()], hosters = new String[servers.size()];
        for (int i = 0; i < servers.size(); i++) {
            labels[i] = servers.get(i).label(); embeds[i] = servers.get(i).embedUrl;
            langs[i] = servers.get(i).lang; hosters[i] = servers.get(i).hoster;
        }
        it.putExtra("server_labels", labels); it.putExtra("server_embeds", embeds);
        it.putExtra("server_langs", langs); it.putExtra("server_hosters", hosters);
        it.putExtra("start_index", startIndex);
        if (d != null && !d.seasons.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (java.util.Map.Entry<Integer, List<VodSource.Episode>> e : d.seasons.entrySet()) {
                if (sb.length() > 0) sb.append(",");
                sb.append(e.getKey()).append(":").append(e.getValue().size());
            }
            it.putExtra("seasons", sb.toString());
        }
        from.startActivity(it);
        UiPolish.fadeTransition(from);
    }

    /**
     * buildUi runs before the player is created and before playServer, because playServer writes
     * to the spinner, status text and loading overlay and passes the surface to the player.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        isTv = DeviceMode.isTv(this);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Phones are held in sensor landscape; TV devices keep their own orientation.
        if (!isTv) setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        Intent it = getIntent();
        title = new VodSource.Title();
        title.slug = str(it, "slug"); title.title = str(it, "title");
        title.year = str(it, "year"); title.rating = str(it, "rating");
        title.poster = str(it, "poster"); title.type = str(it, "type");
        title.source = str(it, "source"); title.tmdbId = str(it, "tmdb");
        vidurlPath = str(it, "vidurl");
        season = it.getIntExtra("season", 0); episode = it.getIntExtra("episode", 0);
        seasonsSpec = str(it, "seasons");
        it.getStringArrayExtra("server_labels");
        String[] embeds = it.getStringArrayExtra("server_embeds");
        String[] langs = it.getStringArrayExtra("server_langs");
        String[] hosters = it.getStringArrayExtra("server_hosters");
        // Missing language or hoster arrays become empty strings. Any present array is read with
        // the same index as embeds.
        if (embeds != null) {
            for (int i = 0; i < embeds.length; i++) {
                VodSource.Server s = new VodSource.Server();
                s.embedUrl = embeds[i]; s.lang = langs == null ? "" : langs[i];
                s.hoster = hosters == null ? "" : hosters[i];
                servers.add(s);
            }
        }
        serverIndex = it.getIntExtra("start_index", 0);
        // An out-of-range start index falls back to 0. With no servers at all, playServer then
        // goes straight to the failure screen.
        if (serverIndex < 0 || serverIndex >= servers.size()) serverIndex = 0;

        // Read before playback starts, so the first onPlaying can seek to it.
        resumeMs = VodStore.resumePosition(this, title, season, episode);
        buildUi();

        player = new ZukoPlayer(this, this, true);
        // Any Throwable from pausing the shared player is swallowed so that opening this screen
        // still goes ahead.
        try { SharedPlayer.pause(); } catch (Throwable ignored) {}
        playServer(serverIndex);
        // The first tick comes 5 s after start, not immediately.
        handler.postDelayed(ticker, 5000);
        scheduleHide();
    }

    /**
     * Turns a missing string extra into "" so later isEmpty and concatenation calls never meet
     * null.
     */
    private String str(Intent it, String k) { String v = it.getStringExtra(k); return v == null ? "" : v; }

    /**
     * Children are added in stacking order: surface, spinner, status text, controls, then the
     * loading overlay on top of everything.
     */
    private void buildUi() {
        FrameLayout root = new FrameLayout(this);
        rootView = root;
        root.setBackgroundColor(0xFF000000);
        // Re-applies the aspect only when the root's width or height actually changed, for example
        // on rotation, not on every layout pass.
        root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int orr, int ob) {
                if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) applyAspect();
            }
        });
        surface = new TextureView(this);
        surface.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(surface);

        // Taps on the video toggle the controls. The hide timer is restarted only when they become
        // visible.
        root.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setControlsVisible(!controlsVisible);
                if (controlsVisible) scheduleHide();
            }
        });

        spinner = new ProgressBar(this);
        spinner.getIndeterminateDrawable().setColorFilter(0xFFD4AF37, android.graphics.PorterDuff.Mode.SRC_IN);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(VodUi.dp(this, 56), VodUi.dp(this, 56));
        sp.gravity = Gravity.CENTER; spinner.setLayoutParams(sp);
        root.addView(spinner);

        statusView = VodUi.text(this, "", 15, 0xFFFFFFFF, false);
        statusView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams stl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 90 dp top margin puts the status text below the centered 56 dp spinner.
        stl.gravity = Gravity.CENTER; stl.setMargins(VodUi.dp(this, 32), VodUi.dp(this, 90), VodUi.dp(this, 32), 0);
        statusView.setLayoutParams(stl);
        root.addView(statusView);

        controls = new FrameLayout(this);
        controls.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(VodUi.dp(this, 14), VodUi.dp(this, 12), VodUi.dp(this, 16), 0);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tl.gravity = Gravity.TOP; top.setLayoutParams(tl);
        ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_arrow_left); back.setColorFilter(0xFFFFFFFF);
        back.setBackgroundResource(R.drawable.icon_circle_focus);
        back.setPadding(VodUi.dp(this, 10), VodUi.dp(this, 10), VodUi.dp(this, 10), VodUi.dp(this, 10));
        backBtn = back; VodUi.focusable(back, isTv, false);
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { onBackPressed(); } });
        top.addView(back, new LinearLayout.LayoutParams(VodUi.dp(this, 46), VodUi.dp(this, 46)));
        titleView = VodUi.text(this, displayTitle(), isTv ? 22 : 18, 0xFFFFFFFF, true);
        titleView.setMaxLines(1); titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tl2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tl2.setMargins(VodUi.dp(this, 12), 0, 0, 0); titleView.setLayoutParams(tl2);
        top.addView(titleView);
        aspectBtn = VodUi.outlineButton(this, "Original", isTv);
        aspectBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_aspect, 0, 0, 0);
        aspectBtn.setCompoundDrawablePadding(VodUi.dp(this, 6));
        aspectBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Cycles 0, 1, 2, 3, then back to 0, matching the four entries of ASPECT_NAMES.
            aspectMode = (aspectMode + 1) % 4;
            aspectBtn.setText(aspectLabel());
            applyAspect();
            Toast.makeText(VodPlayerActivity.this, "Pantalla: " + aspectLabel(), Toast.LENGTH_SHORT).show();
            scheduleHide();
        }});
        LinearLayout.LayoutParams atl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        atl.setMargins(0, 0, VodUi.dp(this, 8), 0); top.addView(aspectBtn, atl);
        qualityBtn = VodUi.outlineButton(this, "Auto", isTv);
        // Hidden until onQualitiesAvailable reports at least two heights.
        qualityBtn.setVisibility(View.GONE);
        qualityBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { showQualityPicker(); } });
        top.addView(qualityBtn);
        controls.addView(top);

        LinearLayout center = new LinearLayout(this);
        center.setOrientation(LinearLayout.HORIZONTAL); center.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.CENTER; center.setLayoutParams(cl);
        seekBackBtn = seekButton(R.drawable.ic_replay_10, new View.OnClickListener() {
            @Override public void onClick(View v) { seekBy(-10000); }
        });
        center.addView(seekBackBtn);
        playPauseBtn = new ImageView(this);
        playPauseBtn.setImageResource(R.drawable.ic_play_circle); playPauseBtn.setColorFilter(0xFFFFD700);
        LinearLayout.LayoutParams ppl = new LinearLayout.LayoutParams(VodUi.dp(this, 76), VodUi.dp(this, 76));
        ppl.setMargins(VodUi.dp(this, 28), 0, VodUi.dp(this, 28), 0);
        playPauseBtn.setLayoutParams(ppl);
        playPauseBtn.setForeground(getResources().getDrawable(R.drawable.vod_circle_focus));
        VodUi.focusable(playPauseBtn, isTv, false);
        playPauseBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { togglePlayPause(); } });
        center.addView(playPauseBtn);
        seekFwdBtn = seekButton(R.drawable.ic_forward_10, new View.OnClickListener() {
            @Override public void onClick(View v) { seekBy(10000); }
        });
        center.addView(seekFwdBtn);
        controls.addView(center);

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(VodUi.dp(this, 20), 0, VodUi.dp(this, 20), VodUi.dp(this, 16));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bl.gravity = Gravity.BOTTOM; bottom.setLayoutParams(bl);
        LinearLayout times = new LinearLayout(this);
        times.setOrientation(LinearLayout.HORIZONTAL); times.setGravity(Gravity.CENTER_VERTICAL);
        timeView = VodUi.text(this, "0:00 / 0:00", 14, 0xFFFFFFFF, false);
        times.addView(timeView);
        // Zero-width view with weight 1 that pushes the next-episode button to the right edge.
        times.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        nextBtn = VodUi.goldButton(this, "Siguiente capítulo ▶", isTv);
        // Set from the season summary at build time; playNextEpisode refreshes it after switching
        // episodes.
        nextBtn.setVisibility(hasNextEpisode() ? View.VISIBLE : View.GONE);
        nextBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { playNextEpisode(); } });
        times.addView(nextBtn);
        bottom.addView(times);
        seekBar = new SeekBar(this);
        if (isTv) seekBar.setFocusable(false);
        // Progress is in thousandths of the duration. Example: duration 600000 ms with the thumb
        // released at 250 seeks to 150000 ms.
        seekBar.setMax(1000);
        seekBar.getProgressDrawable().setColorFilter(0xFFD4AF37, android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(0xFFFFD700, android.graphics.PorterDuff.Mode.SRC_IN);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int p, boolean user) { }
            // Cancels auto-hide while the user drags. Release restarts the timer, and the seek is
            // skipped if the duration is still unknown.
            @Override public void onStartTrackingTouch(SeekBar sb) { handler.removeCallbacks(hideControls); }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                long dur = player == null ? -1 : player.getDurationMs();
                if (dur > 0) player.seekToMs(dur * sb.getProgress() / 1000L);
                scheduleHide();
            }
        });
        bottom.addView(seekBar);
        controls.addView(bottom);
        root.addView(controls);

        loading = new VodUi.Loading(this, displayTitle(), title.year, title.poster, isTv);
        root.addView(loading.root, new FrameLayout.LayoutParams(-1, -1));
        // A season above 0 marks an episode, which picks the episode wording for the loading
        // message.
        loading.show(season > 0 ? "Preparando tu capítulo…" : "Preparando tu película…");

        setContentView(root);
        // On TV, focus links are wired and the play button takes focus after the first layout
        // pass; the post is what delays it until then.
        if (isTv) wireControlsFocus();
        if (isTv) {
            playPauseBtn.post(new Runnable() { @Override public void run() { playPauseBtn.requestFocus(); } });
        }
    }

    /**
     * Assigned in buildUi and read by wireControlsFocus, dispatchKeyEvent and the play-state
     * updates.
     */
    private android.widget.ImageView backBtn;
    private android.widget.ImageView playPauseBtn;
    private android.view.View seekBackBtn;
    private android.view.View seekFwdBtn;

    /**
     * Builds an explicit D-pad graph for TV. A link that points back to its own view blocks focus
     * from leaving in that direction. The quality and next links depend on whether those buttons
     * are visible, so this runs again whenever that changes (onQualitiesAvailable,
     * playNextEpisode). ensureId is called on every control before any getId call below, because
     * the links are set by id.
     */
    private void wireControlsFocus() {
        VodUi.ensureId(backBtn); VodUi.ensureId(playPauseBtn); VodUi.ensureId(qualityBtn);
        VodUi.ensureId(nextBtn); VodUi.ensureId(seekBackBtn); VodUi.ensureId(seekFwdBtn);
        VodUi.ensureId(aspectBtn);
        boolean hasQ = qualityBtn.getVisibility() == android.view.View.VISIBLE;
        boolean hasN = nextBtn.getVisibility() == android.view.View.VISIBLE;

        backBtn.setNextFocusLeftId(backBtn.getId());
        backBtn.setNextFocusUpId(backBtn.getId());
        backBtn.setNextFocusRightId(aspectBtn.getId());
        backBtn.setNextFocusDownId(playPauseBtn.getId());

        aspectBtn.setNextFocusUpId(aspectBtn.getId());
        aspectBtn.setNextFocusLeftId(backBtn.getId());
        // Right from the aspect button reaches quality only while it is visible; otherwise focus
        // stays put.
        aspectBtn.setNextFocusRightId(hasQ ? qualityBtn.getId() : aspectBtn.getId());
        aspectBtn.setNextFocusDownId(playPauseBtn.getId());

        qualityBtn.setNextFocusRightId(qualityBtn.getId());
        qualityBtn.setNextFocusUpId(qualityBtn.getId());
        qualityBtn.setNextFocusLeftId(aspectBtn.getId());
        qualityBtn.setNextFocusDownId(playPauseBtn.getId());

        seekBackBtn.setNextFocusLeftId(seekBackBtn.getId());
        seekBackBtn.setNextFocusRightId(playPauseBtn.getId());
        seekBackBtn.setNextFocusUpId(backBtn.getId());
        // Down goes to the next-episode button only when one exists.
        seekBackBtn.setNextFocusDownId(hasN ? nextBtn.getId() : seekBackBtn.getId());

        playPauseBtn.setNextFocusUpId(backBtn.getId());
        playPauseBtn.setNextFocusDownId(hasN ? nextBtn.getId() : playPauseBtn.getId());
        playPauseBtn.setNextFocusLeftId(seekBackBtn.getId());
        playPauseBtn.setNextFocusRightId(seekFwdBtn.getId());

        seekFwdBtn.setNextFocusRightId(seekFwdBtn.getId());
        seekFwdBtn.setNextFocusLeftId(playPauseBtn.getId());
        seekFwdBtn.setNextFocusUpId(backBtn.getId());
        seekFwdBtn.setNextFocusDownId(hasN ? nextBtn.getId() : seekFwdBtn.getId());

        // Up to play/pause is the only exit from the next-episode button.
        nextBtn.setNextFocusUpId(playPauseBtn.getId());
        nextBtn.setNextFocusDownId(nextBtn.getId());
        nextBtn.setNextFocusLeftId(nextBtn.getId());
        nextBtn.setNextFocusRightId(nextBtn.getId());
    }

    /**
     * Builds a 64 dp clickable box with a 52 dp icon and a "10" label both centered on it. The
     * label is nudged 4 dp down to sit inside the icon's circle.
     */
    private android.view.View seekButton(int icon, android.view.View.OnClickListener click) {
        FrameLayout box = new FrameLayout(this);
        box.setLayoutParams(new LinearLayout.LayoutParams(VodUi.dp(this, 64), VodUi.dp(this, 64)));
        ImageView iv = new ImageView(this);
        iv.setImageResource(icon); iv.setColorFilter(0xFFFFFFFF);
        FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(VodUi.dp(this, 52), VodUi.dp(this, 52));
        il.gravity = Gravity.CENTER; box.addView(iv, il);
        TextView num = VodUi.text(this, "10", 13, 0xFFFFFFFF, true);
        num.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        nl.gravity = Gravity.CENTER; nl.topMargin = VodUi.dp(this, 4); box.addView(num, nl);
        box.setForeground(getResources().getDrawable(R.drawable.vod_circle_focus));
        VodUi.focusable(box, isTv, false);
        box.setOnClickListener(click);
        return box;
    }

    private static final String[] ASPECT_NAMES = { "Original", "Ajustar", "Zoom", "Estirar" };
    private String aspectLabel() { return ASPECT_NAMES[aspectMode]; }

    /**
     * Mode 3 leaves the surface at MATCH_PARENT, stretching the video, and so does any mode while
     * a size is unknown. Mode 1 fills the container, letting one side overflow around the center.
     * Mode 0 fits inside it, and mode 2 takes the fitted size and enlarges it by 1.25. Example,
     * container 1920x1080 and video 1440x1080: mode 0 gives 1440x1080, mode 1 gives 1920x1440, and
     * mode 2 gives 1800x1350.
     */
    private void applyAspect() {
        if (surface == null || rootView == null) return;
        int cw = rootView.getWidth(), ch = rootView.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        if (videoW > 0 && videoH > 0 && cw > 0 && ch > 0 && aspectMode != 3) {
            float vAspect = (float) videoW / videoH;
            float cAspect = (float) cw / ch;
            int w, h;
            if (aspectMode == 1) {
                if (cAspect >= vAspect) { w = cw; h = Math.round(cw / vAspect); }
                else { h = ch; w = Math.round(ch * vAspect); }
            } else {
                if (cAspect >= vAspect) { h = ch; w = Math.round(ch * vAspect); }
                else { w = cw; h = Math.round(cw / vAspect); }
                if (aspectMode == 2) { w = Math.round(w * 1.25f); h = Math.round(h * 1.25f); }
            }
            lp.width = w; lp.height = h;
        }
        surface.setLayoutParams(lp);
    }

    /**
     * Handles TV key-down events only. While the loading overlay shows, D-pad keys are swallowed,
     * except center or enter on an error screen, which pass through to its action. With controls
     * hidden, left and right seek 10 s and seekBy then shows the controls; other keys just reveal
     * them. With controls shown but nothing focused, focus goes to play/pause.
     */
    @Override public boolean dispatchKeyEvent(android.view.KeyEvent e) {
        if (isTv && e.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int k = e.getKeyCode();
            boolean isDpad = k == android.view.KeyEvent.KEYCODE_DPAD_UP || k == android.view.KeyEvent.KEYCODE_DPAD_DOWN ||
                             k == android.view.KeyEvent.KEYCODE_DPAD_LEFT || k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                             k == android.view.KeyEvent.KEYCODE_DPAD_CENTER || k == android.view.KeyEvent.KEYCODE_ENTER;
            if (isDpad && loading != null && loading.isShowing()) {
                if (loading.isError() && (k == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                                          k == android.view.KeyEvent.KEYCODE_ENTER)) {
                    return super.dispatchKeyEvent(e);
                }
                return true;
            }
            if (isDpad && !controlsVisible) {
                if (k == android.view.KeyEvent.KEYCODE_DPAD_LEFT) { seekBy(-10000); }
                else if (k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) { seekBy(10000); }
                else { setControlsVisible(true); scheduleHide(); }
                return true;
            }
            if (isDpad && controlsVisible && getCurrentFocus() == null) {
                playPauseBtn.requestFocus();
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Example: season 2 episode 5 gives the title followed by " · T2:E5". A movie, with season 0,
     * shows only the title.
     */
    private String displayTitle() {
        if (season > 0 && episode > 0) return title.title + " · T" + season + ":E" + episode;
        return title.title;
    }

    private boolean hasNextEpisode() { return nextEpisode() != null; }

    // seasonsSpec holds "season:episodeCount" pairs separated by commas.
    private int[] nextEpisode() {
        // Example with "1:10,2:8": season 1 episode 10 finds currentCount 10, which is not below
        // 10, and season 1 < 2, so it returns {2, 1}. Season 2 episode 8 returns null. Pairs
        // without exactly one colon are skipped. If the current season is missing, currentCount
        // stays 0 and the next higher season starts at episode 1.
        if (season <= 0 || episode <= 0 || seasonsSpec.isEmpty()) return null;
        int maxSeason = 0, currentCount = 0;
        String[] parts = seasonsSpec.split(",");
        for (String p : parts) {
            String[] kv = p.split(":");
            if (kv.length != 2) continue;
            int s = Integer.parseInt(kv[0]), c = Integer.parseInt(kv[1]);
            if (s == season) currentCount = c;
            if (s > maxSeason) maxSeason = s;
        }
        if (episode < currentCount) return new int[]{ season, episode + 1 };
        if (season < maxSeason) return new int[]{ season + 1, 1 };
        return null;
    }

    /**
     * Progress of the current episode is saved first. season and episode change only inside onOk,
     * so a failed lookup leaves the current episode's state intact.
     */
    private void playNextEpisode() {
        final int[] next = nextEpisode();
        if (next == null) return;
        saveProgress();
        statusView.setText("Buscando el siguiente capítulo…"); spinner.setVisibility(View.VISIBLE);
        if (loading != null) loading.show("Preparando el siguiente capítulo…");
        VodSource.Detail d = new VodSource.Detail();
        d.title = title; d.vidurlPath = vidurlPath;
        VodSource.servers(d, next[0], next[1], new VodSource.Callback<List<VodSource.Server>>() {
            @Override public void onOk(List<VodSource.Server> list) {
                // Prefers servers in the language of the one now playing, and falls back to the
                // full list when none match.
                String currentLang = servers.isEmpty() ? "" : servers.get(serverIndex).lang;
                List<VodSource.Server> filtered = new ArrayList<VodSource.Server>();
                for (VodSource.Server s : list) if (currentLang.equals(s.lang)) filtered.add(s);
                List<VodSource.Server> use = filtered.isEmpty() ? list : filtered;
                season = next[0]; episode = next[1];
                // Resetting attempts and resumeApplied gives the new episode its own full round of
                // server tries and its own resume seek.
                servers = use; serverIndex = 0; attempts = 0;
                resumeMs = VodStore.resumePosition(VodPlayerActivity.this, title, season, episode);
                resumeApplied = false;
                titleView.setText(displayTitle());
                nextBtn.setVisibility(hasNextEpisode() ? View.VISIBLE : View.GONE);
                if (isTv) wireControlsFocus();
                playServer(0);
            }
            @Override public void onErr(String m) {
                spinner.setVisibility(View.GONE); statusView.setText("");
                // Dismissing this error only hides the overlay; the episode that was showing keeps
                // its state.
                if (loading != null) loading.error("No hay servidores para el siguiente capítulo.",
                    new Runnable() { @Override public void run() { loading.hide(); } });
            }
        });
    }

    /**
     * attempts is raised before choosing the status text, so only the first call in a round uses
     * the first-load wording.
     */
    private void playServer(int idx) {
        if (servers.isEmpty()) { showAllFailed(); return; }
        serverIndex = idx; attempts++;
        VodSource.Server s = servers.get(idx);
        spinner.setVisibility(View.VISIBLE);
        statusView.setText(attempts > 1 ? "Probando otro servidor (" + s.label() + ")…" : "Cargando " + s.label() + "…");
        if (loading != null) loading.show(attempts > 1 ? "Probando otro servidor…" : (season > 0 ? "Preparando tu capítulo…" : "Preparando tu película…"));
        // Warms up the next server in the ring, for example index 2 of 3 prefetches index 0, so a
        // fallback may resolve faster.
        if (servers.size() > 1) VodSource.prefetchResolve(servers.get((idx + 1) % servers.size()));
        VodSource.resolve(s, new VodSource.Callback<VodSource.Resolved>() {
            @Override public void onOk(VodSource.Resolved stream) {
                // Drops a result that arrives after onDestroy, which sets finished and clears
                // player.
                if (finished || player == null) return;
                statusView.setText("");
                player.playUrlVod(surface, stream.url, stream.referer);
            }
            // A resolve failure and a player error (onError) both go through tryNextServer, so
            // both count toward the same attempt limit.
            @Override public void onErr(String message) { tryNextServer(); }
        });
    }

    private void tryNextServer() {
        if (finished) return;
        if (attempts >= servers.size()) { showAllFailed(); return; }
        playServer((serverIndex + 1) % servers.size());
    }

    /**
     * The error action leaves the screen through onBackPressed, which also saves progress.
     */
    private void showAllFailed() {
        spinner.setVisibility(View.GONE); statusView.setText("");
        if (loading != null) loading.error("No se pudo reproducir: ningún servidor respondió. Inténtalo en un rato u otro título.",
            new Runnable() { @Override public void run() { onBackPressed(); } });
    }

    /**
     * playing is flipped before scheduleHide reads it, so pausing cancels auto-hide and the
     * controls stay on screen.
     */
    private void togglePlayPause() {
        if (player == null) return;
        if (playing) { player.pause(); playing = false; }
        else { player.play(); playing = true; }
        updatePlayPauseIcon();
        scheduleHide();
    }

    private void updatePlayPauseIcon() {
        playPauseBtn.setImageResource(playing ? android.R.drawable.ic_media_pause : R.drawable.ic_play_circle);
    }

    private void setControlsVisible(boolean v) {
        controlsVisible = v;
        controls.setVisibility(v ? View.VISIBLE : View.GONE);
        if (v && isTv) playPauseBtn.requestFocus();
    }

    /**
     * Auto-hide is only armed while playing; any earlier pending hide is cancelled first.
     */
    private void scheduleHide() { handler.removeCallbacks(hideControls); if (playing) handler.postDelayed(hideControls, 3500); }

    /**
     * Example: position 90000 ms of 360000 ms sets progress 250 of 1000. Nothing updates while the
     * duration is unknown (0 or less).
     */
    private void updateProgressUi() {
        if (player == null) return;
        long pos = player.getPositionMs(), dur = player.getDurationMs();
        if (dur > 0) {
            seekBar.setProgress((int) (pos * 1000L / dur));
            timeView.setText(VodDetailActivity.formatMs(pos) + " / " + VodDetailActivity.formatMs(dur));
        }
    }

    private void saveProgress() {
        if (player != null && !finished)
            VodStore.saveProgress(this, title, season, episode, player.getPositionMs(), player.getDurationMs());
    }

    /**
     * The list starts with "Auto", whose value "0" asks setQuality for automatic selection. Each
     * height travels as a string in the option's embedUrl field and is parsed back on pick. With
     * fewer than two heights no picker opens.
     */
    private void showQualityPicker() {
        if (player == null) return;
        List<Integer> heights = player.getAvailableHeights();
        if (heights == null || heights.size() < 2) return;
        List<EventItem.Option> opts = new ArrayList<EventItem.Option>();
        opts.add(new EventItem.Option("Auto", "0"));
        for (Integer h : heights) opts.add(new EventItem.Option(h + "p", String.valueOf(h)));
        OptionPicker.show(this, "Calidad", opts, isTv, new OptionPicker.Listener() {
            @Override public void onPick(EventItem.Option o) {
                int h = Integer.parseInt(o.embedUrl);
                player.setQuality(h);
                qualityBtn.setText(h == 0 ? "Auto" : h + "p");
            }
        });
    }

    /**
     * Seeks to the saved position only on the first onPlaying for each episode, so later rebuffers
     * or restarts don't jump back. It also prefetches the next episode's servers so
     * playNextEpisode can start sooner.
     */
    @Override public void onPlaying() {
        playing = true; spinner.setVisibility(View.GONE);
        if (loading != null) loading.hide();
        statusView.setText(""); updatePlayPauseIcon();
        if (!resumeApplied && resumeMs > 0 && player != null) {
            resumeApplied = true; player.seekToMs(resumeMs);
            Toast.makeText(this, "Continuando en " + VodDetailActivity.formatMs(resumeMs), Toast.LENGTH_SHORT).show();
        }
        scheduleHide();
        int[] nx = nextEpisode();
        if (nx != null) { VodSource.Detail d = new VodSource.Detail(); d.title = title; d.vidurlPath = vidurlPath;
            VodSource.prefetchServers(d, nx[0], nx[1]); }
    }

    /**
     * Shows the spinner only when the loading overlay is not already covering the screen.
     */
    @Override public void onBuffering(int percent) { if (loading == null || !loading.isShowing()) spinner.setVisibility(View.VISIBLE); }

    @Override public void onStopped() { playing = false; updatePlayPauseIcon(); }

    /**
     * attempts is not reset here, so a stream that resolved but then failed still uses up that
     * server's try.
     */
    @Override public void onError(String message) { playing = false; tryNextServer(); }

    @Override public void onQualitiesAvailable(List<Integer> heights) {
        if (heights != null && heights.size() >= 2) {
            qualityBtn.setVisibility(View.VISIBLE);
            if (isTv) wireControlsFocus();
        }
    }

    @Override public void onQualityFallback() { qualityBtn.setText("Auto"); }

    /**
     * Re-lays out the surface only when a new, non-zero size differs from the stored one.
     */
    @Override public void onVideoSize(int w, int h) {
        if (w > 0 && h > 0 && (w != videoW || h != videoH)) { videoW = w; videoH = h; applyAspect(); }
    }

    /**
     * The TV play/pause media key toggles playback once per press; auto-repeat events are still
     * consumed but ignored.
     */
    @Override public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (isTv && keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (event.getRepeatCount() == 0) togglePlayPause();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Seeks relative to the current position, then shows the controls and refreshes the time right
     * away instead of waiting for the next tick.
     */
    private void seekBy(long delta) {
        if (player == null) return;
        player.seekToMs(player.getPositionMs() + delta);
        setControlsVisible(true); updateProgressUi(); scheduleHide();
    }

    /**
     * Saves before pausing. playing is cleared so the icon and auto-hide match the paused player.
     */
    @Override protected void onPause() {
        super.onPause(); saveProgress();
        if (player != null && playing) { player.pause(); playing = false; updatePlayPauseIcon(); }
    }

    @Override protected void onDestroy() {
        // Set first so resolve callbacks and server fallbacks that arrive during teardown return
        // early.
        finished = true;
        handler.removeCallbacks(ticker); handler.removeCallbacks(hideControls);
        saveProgress();
        // Any Throwable from release is swallowed. Nulling player makes the remaining guards
        // (updateProgressUi, seekBy, togglePlayPause) return early.
        if (player != null) { try { player.release(); } catch (Throwable ignored) { } player = null; }
        super.onDestroy();
    }

    /**
     * On TV, the first back press while playing with controls shown only hides them. Any other
     * back press saves progress and leaves with a fade.
     */
    @Override public void onBackPressed() {
        if (isTv && controlsVisible && playing && (loading == null || !loading.isShowing())) {
            setControlsVisible(false); return;
        }
        saveProgress(); super.onBackPressed(); UiPolish.fadeTransition(this);
    }
}
