package com.lanrolix.app;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.List;

/** Small transitions shared by the screens. */
public final class UiPolish {

    private UiPolish() {}

    /** Cross-fade between screens; call right after startActivity or finish. */
    public static void fadeTransition(Activity a) {
        a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Rows slide up and fade in one after another; TV rows slide in from the side. */
    public static void staggerRows(List<View> rows, boolean tv) {
        if (rows == null) return;
        int n = Math.min(rows.size(), 12);
        for (int i = 0; i < n; i++) {
            View v = rows.get(i);
            if (v == null) continue;
            v.setAlpha(0f);
            if (tv) v.setTranslationX(-24f); else v.setTranslationY(24f);
            v.animate().alpha(1f).translationX(0f).translationY(0f)
                    .setStartDelay(i * 30L).setDuration(220L)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }
}
