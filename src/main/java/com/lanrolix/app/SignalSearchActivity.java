/*
 * Tries each candidate URL for an event in turn until one yields a playable stream, then finishes
 * with that URL as its result. tryNext picks the next non-blank candidate: embed_url first, then
 * option_urls, skipping any option equal to embed_url. A direct stream URL is delivered at once;
 * any other goes to an EventStreamResolver, whose failure calls tryNext again. When no candidates
 * remain the spinner is hidden and the two buttons are shown.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Looks for a playable signal behind an event option. It resolves embed_url first, then the
 * other options (option_urls) in order, and answers with resolved_url. When none answers the user
 * may go back to the option list (RESULT_CANCELED with more_options=true) or close.
 */
public class SignalSearchActivity extends Activity {

    private String[] labels;
    private String[] urls;
    /**
     * Position of the next candidate: -1 means embed_url, 0 and up index urls.
     */
    private int index = -1;
    private String first;
    /**
     * Only the most recent resolver is kept, so onDestroy can cancel the one that is running.
     */
    private EventStreamResolver resolver;
    TextView status;
    private ProgressBar spinner;
    private LinearLayout actions;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        boolean tv = getIntent().getBooleanExtra("is_tv", false);
        first = getIntent().getStringExtra("embed_url");
        labels = getIntent().getStringArrayExtra("option_labels");
        urls = getIntent().getStringArrayExtra("option_urls");
        // A missing array becomes empty, so tryNext still tries embed_url and then stops.
        if (urls == null) urls = new String[0];
        LinearLayout col = VodUi.column(this, 0);
        String title = getIntent().getStringExtra("event_title");
        col.addView(VodUi.text(this, title == null ? "" : title, tv ? 24 : 20, 0xFFFFFFFF, true));
        spinner = new ProgressBar(this);
        col.addView(spinner);
        status = VodUi.text(this, "Buscando señal…", 16, VodUi.MUTED, false);
        status.setGravity(Gravity.CENTER);
        col.addView(status);
        actions = new LinearLayout(this);
        actions.setVisibility(View.GONE);
        TextView more = VodUi.goldButton(this, "Otras opciones", tv);
        more.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // more_options tells the caller to show the option list again, as opposed to a
                // plain cancel.
                setResult(RESULT_CANCELED, new Intent().putExtra("more_options", true));
                finish();
            }
        });
        TextView close = VodUi.outlineButton(this, "Cerrar", tv);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });
        actions.addView(more);
        actions.addView(close);
        col.addView(actions);
        setContentView(col);
        // Default result, so leaving with back or Cerrar reports RESULT_CANCELED with no extras.
        setResult(RESULT_CANCELED);
        tryNext();
    }

    /** index -1 is embed_url; the options follow, skipping the one already tried. */
    private void tryNext() {
        String url = null;
        // The loop advances past blank candidates in one call, e.g. first "a" and urls {"a", "b"}:
        // the first call returns "a"; after it fails, urls[0] is skipped as a copy of "a" and "b"
        // is tried; after that fails, index 2 ends the loop.
        while (url == null && index < urls.length) {
            String candidate = index < 0 ? first : urls[index];
            // The label is chosen before index moves on, so it names the option about to be tried;
            // a missing or shorter labels array only leaves the old text.
            if (index >= 0 && labels != null && index < labels.length) status.setText("Buscando señal: " + labels[index] + "…");
            index++;
            if (candidate == null || candidate.trim().isEmpty() || (index > 0 && candidate.equals(first))) continue;
            url = candidate.trim();
        }
        if (url == null) { showNotFound(); return; }
        // URLs that already point at a stream are returned as they are, without starting a
        // resolver.
        if (EventStreamResolver.isDirectStreamUrl(url)) { deliver(url); return; }
        resolver = new EventStreamResolver(this, new EventStreamResolver.Callback() {
            @Override public void onResolved(String manifestUrl) { deliver(manifestUrl); }
            // Each failure moves on to the next candidate, so the chain ends at either deliver or
            // showNotFound.
            @Override public void onFailed() { tryNext(); }
        });
        resolver.start(url);
    }

    private void deliver(String url) {
        setResult(RESULT_OK, new Intent().putExtra("resolved_url", url));
        finish();
    }

    private void showNotFound() {
        spinner.setVisibility(View.GONE);
        status.setText("No se encontró señal para este evento.");
        actions.setVisibility(View.VISIBLE);
        // Focus goes to the first button, "Otras opciones", so a remote can act straight away.
        actions.getChildAt(0).requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cancels the resolve still running, if any, when the screen goes away.
        if (resolver != null) resolver.cancel();
        super.onDestroy();
    }
}
