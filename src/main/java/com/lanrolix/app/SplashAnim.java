/*
 * Covers the current Activity's content with a dark overlay holding the logo, then fades it out
 * and removes it. A static flag limits this to the first call in the process.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Logo over the first screen of the process, faded out after a moment. */
public final class SplashAnim {

    private static boolean shown;

    private SplashAnim() {}

    public static void showOnce(Activity a) {
        if (shown) return;
        // Set before the content lookup, so even a call that finds no content view uses up the one
        // showing.
        shown = true;
        final ViewGroup content = a.findViewById(android.R.id.content);
        if (content == null) return;
        final FrameLayout overlay = new FrameLayout(a);
        overlay.setBackgroundColor(0xFF0A0A0A);
        // Clickable so touches stop at the overlay instead of reaching the screen beneath while
        // the logo is visible.
        overlay.setClickable(true);
        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.lanrolix_logo);
        // 96 dp in pixels, e.g. 288 px at density 3.0.
        int size = (int) (96 * a.getResources().getDisplayMetrics().density);
        overlay.addView(logo, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        content.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Holds fully visible for 700 ms, then fades over 350 ms, so the overlay is gone about
        // 1050 ms after the call.
        overlay.animate().alpha(0f).setStartDelay(700L).setDuration(350L).withEndAction(new Runnable() {
            @Override public void run() {
                overlay.setVisibility(View.GONE);
                content.removeView(overlay);
            }
        }).start();
    }
}
