/*
 * Boots the app from a launcher intent and follows up to four hand-offs to the screen it ends on.
 * It answers the device-choice screen when the launch.device property is set. Each hop builds the
 * next activity from the intent the current one started, but only if the current one finished
 * itself. It then runs the main looper for about three seconds, prints the visible non-blank texts
 * of the final window depth-first and draws that window into a PNG.
 */
package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (MAIN/LAUNCHER → MainActivity), follows the screens it
 * hands over to, prints the visible texts and saves target/screen.png. Run it with
 * {@code mvn -q test -Dtest=Launcher}; add {@code -Dlaunch.device=phone} or {@code =tv} to answer
 * the first-run device question.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity shown = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        String device = System.getProperty("launch.device", "");
        // Four hops bound the walk, so a chain of screens that keeps handing over cannot loop
        // forever.
        for (int hop = 0; hop < 4; hop++) {
            if (shown instanceof DeviceSetupActivity && !device.isEmpty()) {
                // With an empty property the choice is left unanswered.
                DeviceMode.setDevice(shown, device, device);
                DeviceMode.goHome(shown);
            }
            Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
            // Stops when nothing was started or the current screen stays open; only a screen that
            // finishes counts as handing over.
            if (next == null || !shown.isFinishing()) break;
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            shown = Robolectric.buildActivity(cls, next).setup().get();
        }
        // Thirty rounds of a 100 ms sleep plus looper idling give background loads about three
        // seconds of real time to post their results.
        for (int i = 0; i < 30; i++) { Thread.sleep(100); ShadowLooper.idleMainLooper(); }
        View root = shown.getWindow().getDecorView();
        System.out.println("== " + shown.getClass().getSimpleName());
        print(root);
        // Math.max keeps each side at least 1, because Bitmap.createBitmap rejects a zero width or
        // height, which a window that was never laid out would give.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        // The path is relative, so it is resolved against the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/screen.png");
    }

    private static void print(View v) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
