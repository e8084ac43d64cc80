/*
 * Builds the player screen in code: a full-size host frame for the video, a top bar with back,
 * title, aspect and quality buttons, a centred status text, and a bottom bar with previous,
 * play/pause and next. onCreate hands the intent's URL, host and this Activity as listener to
 * SharedPlayer.play, and the ZukoPlayer.Listener callbacks then drive the status text. Channel
 * changes, pause, aspect and quality all go through SharedPlayer, and the screen only refreshes
 * its labels afterwards. D-pad and media keys map onto the same move and toggle methods as the
 * buttons.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen player for a channel or an event option (extras channel_url, channel_name,
 * channel_id, event_option_label). It plays through SharedPlayer, so the home screen finds the
 * same stream on return; previous/next walk the channel queue, and the quality and aspect
 * choices go to SharedPlayer.
 */
public class PlayerActivity extends Activity implements ZukoPlayer.Listener {

    /**
     * Indexed by SharedPlayer's saved resize mode, so position in this array must match the mode
     * number; with four entries the aspect button cycles 0→1→2→3→0.
     */
    private static final String[] ASPECTS = {"Original", "Ajustar", "Zoom", "Estirar"};

    FrameLayout host;
    TextView nameView;
    TextView statusView;
    private TextView playPause;
    private TextView aspectBtn;
    private String optionLabel;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // When the check reports true, onCreate stops here and neither the player views nor
        // playback are set up.
        if (SecurityCheck.blockIfTampered(this)) return;
        // Keeps the display awake while this screen is showing, since a live stream gets no touch
        // input to reset the timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // TV mode picks larger title text and the TV variants of every button.
        boolean tv = DeviceMode.isTv(this);
        String url = getIntent().getStringExtra("channel_url");
        String name = getIntent().getStringExtra("channel_name");
        String id = getIntent().getStringExtra("channel_id");
        optionLabel = getIntent().getStringExtra("event_option_label");

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        host = new FrameLayout(this);
        root.addView(host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(VodUi.dp(this, 16), VodUi.dp(this, 12), VodUi.dp(this, 16), 0);
        TextView back = VodUi.outlineButton(this, "←", tv);
        back.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        top.addView(back);
        nameView = VodUi.text(this, "", tv ? 22 : 18, 0xFFFFFFFF, true);
        nameView.setPadding(VodUi.dp(this, 12), 0, 0, 0);
        top.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Starts from the saved mode so the label matches what SharedPlayer will apply.
        aspectBtn = VodUi.outlineButton(this, ASPECTS[SharedPlayer.getSavedResizeMode(this)], tv);
        aspectBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the saved mode again instead of caching it, so each press advances from
                // whatever is currently stored, e.g. mode 3 gives (3 + 1) % 4 = 0, "Original".
                int next = (SharedPlayer.getSavedResizeMode(PlayerActivity.this) + 1) % ASPECTS.length;
                SharedPlayer.setResizeMode(PlayerActivity.this, next, true);
                aspectBtn.setText(ASPECTS[next]);
            }
        });
        top.addView(aspectBtn);
        TextView quality = VodUi.outlineButton(this, "Calidad", tv);
        quality.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { showQualityPicker(); }
        });
        top.addView(quality);
        root.addView(top, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        statusView = VodUi.text(this, "", 16, 0xFFFFFFFF, false);
        statusView.setGravity(Gravity.CENTER);
        root.addView(statusView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setGravity(Gravity.CENTER);
        bottom.setPadding(0, 0, 0, VodUi.dp(this, 16));
        TextView prev = VodUi.outlineButton(this, "⏮ Anterior", tv);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { move(-1); }
        });
        playPause = VodUi.goldButton(this, "Pausa", tv);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { togglePlayPause(); }
        });
        TextView next = VodUi.outlineButton(this, "Siguiente ⏭", tv);
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { move(1); }
        });
        for (TextView t : new TextView[]{prev, playPause, next}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(VodUi.dp(this, 10), 0, VodUi.dp(this, 10), 0);
            bottom.addView(t, lp);
        }
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // Initial focus on play/pause so a remote's D-pad starts from the middle of the bottom
        // bar.
        playPause.requestFocus();

        showName(name);
        // With no URL the error text is shown and SharedPlayer is never called.
        if (url == null || url.isEmpty()) { onError(getString(R.string.error_play)); return; }
        // Video is attached inside host, and this Activity receives the playing, buffering, error
        // and stopped callbacks.
        SharedPlayer.play(this, url, name, id, host, this);
    }

    /**
     * A null name shows as empty; an option label is appended, e.g. "Canal 5" with label "HD"
     * shows "Canal 5 · HD".
     */
    private void showName(String name) {
        String n = name == null ? "" : name;
        if (optionLabel != null && !optionLabel.isEmpty()) n += " · " + optionLabel;
        nameView.setText(n);
    }

    /** Previous (-1) or next (+1) channel in the queue the home screen handed over. */
    void move(int offset) {
        // A null result means no channel was switched, so the title is left unchanged.
        RemoteChannel ch = SharedPlayer.nextChannel(this, host, this, offset);
        if (ch == null) return;
        // The event option belonged to the stream the screen opened with, so it is dropped once
        // another channel plays.
        optionLabel = null;
        showName(ch.name);
    }

    private void togglePlayPause() {
        SharedPlayer.togglePlayPause();
        // The label is read back from SharedPlayer after toggling, so it shows the action the next
        // press will take.
        playPause.setText(SharedPlayer.isPlaying() ? "Pausa" : "Reproducir");
    }

    private void showQualityPicker() {
        // EventItem.Option is reused as a label/value pair: the value field carries the target
        // height as text.
        List<EventItem.Option> options = new ArrayList<EventItem.Option>();
        // "Auto" carries 0; a height of 720 would be added as label "720p" with value "720".
        options.add(new EventItem.Option("Auto", "0"));
        for (Integer h : SharedPlayer.getEventQualities()) options.add(new EventItem.Option(h + "p", String.valueOf(h)));
        OptionPicker.show(this, "Calidad", options, DeviceMode.isTv(this), new OptionPicker.Listener() {
            @Override public void onPick(EventItem.Option option) {
                // The value is parsed back to an int; an unparsable value is ignored and leaves
                // the quality as it was.
                try { SharedPlayer.setEventQuality(Integer.parseInt(option.embedUrl)); } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Channel up and down follow the same direction as the next and previous buttons, and
        // returning true stops the system from handling the key as well.
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP) { move(1); return true; }
        if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) { move(-1); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePlayPause(); return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Also puts the button back to "Pausa", so it stays right when playback starts or resumes
     * without a button press.
     */
    @Override public void onPlaying() { statusView.setText(R.string.live_now); playPause.setText("Pausa"); }

    @Override public void onBuffering(int percent) { statusView.setText("Cargando…"); }

    @Override public void onError(String message) {
        // A null or empty message falls back to the generic playback error string.
        statusView.setText(message == null || message.isEmpty() ? getString(R.string.error_play) : message);
    }

    @Override public void onStopped() { statusView.setText(""); }
}
