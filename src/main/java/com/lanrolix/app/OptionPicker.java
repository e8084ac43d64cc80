/*
 * Builds and shows a modal dialog that lists options as focusable rows, and returns the Dialog or
 * null. The short show overload delegates to the full one. The full method checks its inputs and
 * derives one label per option. It then builds the whole view tree in code, sizes the window and
 * shows it, fades the rows in and, on TV, posts focus to one row. A one-element flag shared by
 * every row's click listener lets only the first click dismiss the dialog and reach the listener,
 * after a short press animation. Any throwable that reaches the outer catch makes the method
 * return null.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public final class OptionPicker {

    /**
     * Opaque ARGB colors: PANEL fills the background, GOLD is used for the title, border and
     * chevron, GOLD_DARK for the divider, MUTED for the subtitle, and BLACK or WHITE for row text
     * depending on focus.
     */
    private static final int COLOR_BLACK = 0xFF0A0A0A;
    private static final int COLOR_PANEL = 0xFF141414;
    private static final int COLOR_GOLD = 0xFFD4AF37;
    private static final int COLOR_GOLD_DARK = 0xFF9A7B1E;
    private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_MUTED = 0xFF9A9A9A;

    /**
     * Receives the Option object at the clicked row's index, not its label, and is called at most
     * once per dialog, after it is dismissed.
     */
    public interface Listener {
        void onPick(EventItem.Option option);
    }

    private OptionPicker() {
    }

    public static Dialog show(Activity activity,
                              String title,
                              List<EventItem.Option> options,
                              boolean androidTv,
                              Listener listener) {
        // A null subtitle makes the default prompt string appear, and 0 puts TV focus on the first
        // row.
        return show(activity, title, null, options, androidTv, 0, listener);
    }

    public static Dialog show(Activity activity,
                              String title,
                              String subtitle,
                              List<EventItem.Option> options,
                              boolean androidTv,
                              int initialFocus,
                              Listener listener) {
        // Returns null without building anything when there is no usable activity, so callers must
        // null-check the result.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Null or empty options, or a missing listener, also give null.
        if (options == null || options.isEmpty() || listener == null) {
            return null;
        }
        try {
            // Labels are built in option order, so row i always maps back to options.get(i). A
            // null or empty label becomes the fallback string formatted with the 1-based position,
            // so an unlabeled third option gets the argument 3.
            final List<String> labels = new ArrayList<String>();
            for (int i = 0; i < options.size(); i++) {
                String label = options.get(i).label;
                if (label == null || label.isEmpty()) {
                    label = activity.getString(R.string.event_option_fallback, i + 1);
                }
                labels.add(label);
            }
            if (labels.isEmpty()) {
                return null;
            }

            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);

            // The dp sizes below are converted to pixels by multiplying by density and adding 0.5
            // before truncating, which rounds to the nearest pixel. For example, 54 dp at density
            // 2.75 gives 148.5 + 0.5, which is 149 px.
            float density = activity.getResources().getDisplayMetrics().density;
            // TV rows are taller. rowHeight also feeds the scroll viewport height, so the row size
            // and the viewport stay in step.
            int rowHeight = androidTv
                    ? (int) (62 * density + 0.5f)
                    : (int) (54 * density + 0.5f);

            LinearLayout root = new LinearLayout(activity);
            root.setOrientation(LinearLayout.VERTICAL);
            GradientDrawable rootBg = new GradientDrawable();
            rootBg.setColor(COLOR_PANEL);
            rootBg.setCornerRadius(18f * density);
            rootBg.setStroke((int) (1.5f * density + 0.5f), COLOR_GOLD);
            root.setBackground(rootBg);
            int rootPad = (int) (20 * density + 0.5f);
            root.setPadding(rootPad, rootPad, rootPad, rootPad);

            // Title
            TextView tvTitle = new TextView(activity);
            String safeTitle = (title == null || title.isEmpty())
                    ? activity.getString(R.string.events)
                    : title;
            tvTitle.setText(safeTitle);
            tvTitle.setTextColor(COLOR_GOLD);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, androidTv ? 22 : 18);
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setLetterSpacing(0.05f);
            root.addView(tvTitle);

            TextView tvSub = new TextView(activity);
            if (subtitle == null || subtitle.isEmpty()) {
                tvSub.setText(R.string.event_choose_option);
            } else {
                tvSub.setText(subtitle);
            }
            tvSub.setTextColor(COLOR_MUTED);
            tvSub.setTextSize(TypedValue.COMPLEX_UNIT_SP, androidTv ? 15 : 13);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            subLp.topMargin = (int) (4 * density + 0.5f);
            tvSub.setLayoutParams(subLp);
            root.addView(tvSub);

            // Gold rule
            View rule = new View(activity);
            rule.setBackgroundColor(COLOR_GOLD_DARK);
            LinearLayout.LayoutParams ruleLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (1 * density + 0.5f));
            ruleLp.topMargin = (int) (14 * density + 0.5f);
            ruleLp.bottomMargin = (int) (6 * density + 0.5f);
            rule.setLayoutParams(ruleLp);
            root.addView(rule);

            // Rows container (scrollable for many options, condensed when few)
            LinearLayout rowsContainer = new LinearLayout(activity);
            rowsContainer.setOrientation(LinearLayout.VERTICAL);

            final List<View> rows = new ArrayList<View>();
            // Uses a one-element array so the anonymous listeners of all rows can share and change
            // one flag.
            final boolean[] picked = new boolean[]{false};
            for (int i = 0; i < labels.size(); i++) {
                final int index = i;
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setBackgroundResource(R.drawable.option_row_bg);
                row.setClickable(true);
                row.setFocusable(true);
                // Rows take focus from D-pad navigation but not from touch, so a tap clicks at
                // once instead of first moving focus.
                row.setFocusableInTouchMode(false);
                int pad = (int) (16 * density + 0.5f);
                int padV = (int) (12 * density + 0.5f);
                row.setPadding(pad, padV, pad, padV);

                LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        rowHeight);
                // Puts an 8 dp gap before every row except the first; the viewport formula assumes
                // the same gap.
                if (i > 0) {
                    rowLp.topMargin = (int) (8 * density + 0.5f);
                }
                row.setLayoutParams(rowLp);

                TextView tvLabel = new TextView(activity);
                tvLabel.setText(labels.get(i));
                tvLabel.setTextColor(COLOR_WHITE);
                tvLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, androidTv ? 18 : 16);
                try {
                    tvLabel.setTypeface(null, Typeface.BOLD);
                } catch (Throwable ignored) {
                    return null;
                }
                tvLabel.setLetterSpacing(0.02f);
                // A zero width with weight 1 makes the label fill the spare width, which keeps the
                // chevron at the right edge.
                LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                tvLabel.setLayoutParams(labelLp);
                row.addView(tvLabel);

                TextView tvChevron = new TextView(activity);
                tvChevron.setText("›");
                tvChevron.setTextColor(COLOR_GOLD);
                tvChevron.setTextSize(TypedValue.COMPLEX_UNIT_SP, androidTv ? 26 : 22);
                try {
                    tvChevron.setTypeface(null, Typeface.BOLD);
                } catch (Throwable ignored) {
                    return null;
                }
                row.addView(tvChevron);

                // The focused row shows black label and chevron; losing focus restores a white
                // label and a gold chevron.
                row.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        tvLabel.setTextColor(hasFocus ? COLOR_BLACK : COLOR_WHITE);
                        tvChevron.setTextColor(hasFocus ? COLOR_BLACK : COLOR_GOLD);
                    }
                });

                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // After the first click, any later click on this row or any other row is
                        // ignored, so the listener fires once.
                        if (picked[0]) {
                            return;
                        }
                        picked[0] = true;
                        // Shrinks the row to 97% over 90 ms. After 120 ms it restores the scale,
                        // dismisses the dialog and only then calls the listener.
                        v.animate().scaleX(0.97f).scaleY(0.97f).setDuration(90).start();
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each step has its own try, so a failure in one does not stop the
                                // dismissal or the callback.
                                try {
                                    v.animate().scaleX(1f).scaleY(1f).setDuration(110).start();
                                } catch (Throwable ignored) {
                                }
                                try {
                                    dialog.dismiss();
                                } catch (Throwable ignored) {
                                }
                                try {
                                    listener.onPick(options.get(index));
                                } catch (Throwable ignored) {
                                }
                            }
                        }, 120);
                    }
                });

                rowsContainer.addView(row);
                rows.add(row);
            }

            ScrollView scroll = new ScrollView(activity);
            // The scroll view itself does not take focus, so D-pad focus lands on the rows.
            scroll.setFocusable(false);
            scroll.setVerticalScrollBarEnabled(false);
            // The viewport shows at most five rows and the rest scroll. For example, on TV at
            // density 2 a row is 124 px and a gap 16 px, so 3 options give 3*124 + 2*16 = 404 px.
            // Eight options give 5*124 + 4*16 = 684 px.
            int visibleCount = Math.min(labels.size(), 5);
            int viewportH = visibleCount * rowHeight
                    + Math.max(0, visibleCount - 1) * (int) (8 * density + 0.5f);
            scroll.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    viewportH));
            scroll.addView(rowsContainer);
            root.addView(scroll);

            dialog.setContentView(root);

            Window w = dialog.getWindow();
            if (w != null) {
                // A transparent window background lets the panel's rounded corners and gold border
                // show.
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                WindowManager.LayoutParams lp = w.getAttributes();
                int screenW = activity.getResources().getDisplayMetrics().widthPixels;
                int maxWidth = (int) (560 * density + 0.5f);
                // The width is the screen width minus 24 dp on each side, capped at 560 dp. For
                // example, a 1080 px screen at density 3 gives min(1080 - 144, 1680) = 936 px.
                int targetWidth = Math.min(screenW - (int) (48 * density + 0.5f), maxWidth);
                lp.width = targetWidth;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                lp.dimAmount = 0.65f;
                lp.windowAnimations = R.style.ZukoOptionDialogAnim;
                w.setAttributes(lp);
            }

            dialog.show();

            // Stagger in
            try {
                // Each row starts fully transparent, and on phones 12 dp lower, then fades in with
                // a delay that grows by index. The third phone row starts at 40 + 2*35 = 110 ms.
                for (int i = 0; i < rows.size(); i++) {
                    View rv = rows.get(i);
                    rv.setAlpha(0f);
                    if (!androidTv) {
                        rv.setTranslationY(12f * density);
                    }
                    rv.animate().alpha(1f).translationY(0f)
                            .setDuration(androidTv ? 150 : 180)
                            .setStartDelay(40 + i * (androidTv ? 20 : 35))
                            .start();
                }
            } catch (Throwable ignored) {
            }

            // An initialFocus outside the row range falls back to row 0. Posting the request
            // delays it until the shown dialog has been laid out.
            if (androidTv && !rows.isEmpty()) {
                int focusIndex = (initialFocus >= 0 && initialFocus < rows.size())
                        ? initialFocus
                        : 0;
                final View first = rows.get(focusIndex);
                first.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            first.requestFocus();
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }

            return dialog;
        } catch (Throwable ignored) {
        }
        return null;
    }
}
