/*
 * Cycles a TextView through three dot frames every 400 ms. The running Runnable is kept in the
 * view's tag under R.id.dots_pulse_tick, which is how stop finds and cancels it.
 */
package com.lanrolix.app;

import android.widget.TextView;

/** Animated "·  ·· ···" under a loading logo. start and stop accept null. */
public final class DotsPulse {

    private static final String[] FRAMES = {"•", "• •", "• • •"};

    private DotsPulse() {}

    public static void start(final TextView tv) {
        if (tv == null) return;
        // Cancels any earlier loop on the same view; otherwise two loops would post in parallel.
        stop(tv);
        Runnable tick = new Runnable() {
            int frame;
            @Override public void run() {
                // frame starts at 0 for each start and gives frames 0, 1, 2, 0, ...
                tv.setText(FRAMES[frame++ % FRAMES.length]);
                tv.postDelayed(this, 400L);
            }
        };
        tv.setTag(R.id.dots_pulse_tick, tick);
        tick.run();
    }

    public static void stop(TextView tv) {
        if (tv == null) return;
        Object r = tv.getTag(R.id.dots_pulse_tick);
        if (r instanceof Runnable) tv.removeCallbacks((Runnable) r);
        // Clearing the tag makes a second stop do nothing.
        tv.setTag(R.id.dots_pulse_tick, null);
    }
}
