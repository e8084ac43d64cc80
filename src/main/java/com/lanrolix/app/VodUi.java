package com.lanrolix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Views the movie screens build in code: texts, buttons, focus handling and the loading cover. */
public final class VodUi {

    static final int GOLD = 0xFFD4AF37;
    static final int BLACK = 0xFF0A0A0A;
    static final int MUTED = 0xFF9A9A9A;

    private VodUi() {}

    public static int dp(Context c, int v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** The centered black column the small full-screen pages are built on. */
    public static LinearLayout column(Context c, int padDp) {
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(BLACK);
        int pad = dp(c, padDp);
        col.setPadding(pad, pad, pad, pad);
        return col;
    }

    public static TextView text(Context c, String s, int sizeSp, int argb, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(argb);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static TextView button(Context c, String s, boolean tv, int fill, int stroke, int textColor) {
        TextView b = text(c, s, tv ? 17 : 14, textColor, true);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(c, 16), dp(c, 9), dp(c, 16), dp(c, 9));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill);
        bg.setCornerRadius(dp(c, 20));
        bg.setStroke(dp(c, 2), stroke);
        b.setBackground(bg);
        b.setClickable(true);
        focusable(b, tv, false);
        return b;
    }

    public static TextView outlineButton(Context c, String s, boolean tv) {
        return button(c, s, tv, 0x00000000, 0xFFFFFFFF, 0xFFFFFFFF);
    }

    public static TextView goldButton(Context c, String s, boolean tv) {
        return button(c, s, tv, GOLD, GOLD, BLACK);
    }

    /** On TV a focused control grows and turns fully opaque so the D-pad position shows. */
    public static void focusable(final View v, boolean tv, boolean requestFocus) {
        v.setFocusable(true);
        if (!tv) return;
        v.setAlpha(0.8f);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean has) {
                view.animate().scaleX(has ? 1.08f : 1f).scaleY(has ? 1.08f : 1f).alpha(has ? 1f : 0.8f).setDuration(120).start();
            }
        });
        if (requestFocus) v.requestFocus();
    }

    /** Gives a code-built view an id so that nextFocus* links can name it. */
    public static void ensureId(View v) {
        if (v != null && v.getId() == View.NO_ID) v.setId(View.generateViewId());
    }

    /** Full-screen cover with poster, title and a spinner while a stream is prepared. */
    public static class Loading {
        public final View root;
        private final TextView message;
        private final ProgressBar spinner;
        private final TextView action;
        private boolean error;

        public Loading(Activity a, String title, String year, String posterUrl, boolean tv) {
            FrameLayout frame = new FrameLayout(a);
            frame.setBackgroundColor(BLACK);
            frame.setClickable(true);
            ImageView poster = new ImageView(a);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setAlpha(0.25f);
            frame.addView(poster, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (posterUrl != null && !posterUrl.isEmpty()) LogoLoader.loadInto(poster, null, posterUrl);
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER);
            String head = title == null ? "" : title;
            if (year != null && !year.isEmpty()) head += " (" + year + ")";
            TextView t = text(a, head, tv ? 26 : 20, 0xFFFFFFFF, true);
            t.setGravity(Gravity.CENTER);
            col.addView(t);
            spinner = new ProgressBar(a);
            LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 48));
            sl.topMargin = dp(a, 18);
            col.addView(spinner, sl);
            message = text(a, "", tv ? 17 : 15, MUTED, false);
            message.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ml.topMargin = dp(a, 12);
            col.addView(message, ml);
            action = goldButton(a, "Volver", tv);
            action.setVisibility(View.GONE);
            LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            al.topMargin = dp(a, 18);
            col.addView(action, al);
            frame.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root = frame;
        }

        public void show(String msg) {
            error = false;
            message.setText(msg);
            message.setTextColor(MUTED);
            spinner.setVisibility(View.VISIBLE);
            action.setVisibility(View.GONE);
            root.setVisibility(View.VISIBLE);
        }

        public void hide() {
            error = false;
            root.setVisibility(View.GONE);
        }

        public void error(String msg, final Runnable onAction) {
            error = true;
            message.setText(msg);
            message.setTextColor(0xFFFF6B6B);
            spinner.setVisibility(View.GONE);
            action.setVisibility(View.VISIBLE);
            action.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { if (onAction != null) onAction.run(); }
            });
            action.requestFocus();
            root.setVisibility(View.VISIBLE);
        }

        public boolean isShowing() { return root.getVisibility() == View.VISIBLE; }

        public boolean isError() { return error; }
    }
}
