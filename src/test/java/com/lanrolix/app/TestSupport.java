package com.lanrolix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import dbserver.LocalDbServer;

/** Test helpers: the local database server on the port the app's setting names, and waiting. */
final class TestSupport {

    static final int PORT = 8089;

    private TestSupport() {}

    /** Starts the stand-in server on a fresh copy of the seed. */
    static LocalDbServer startServer() throws Exception {
        File db = File.createTempFile("lanrolix-db", ".json");
        db.deleteOnExit();
        Files.copy(new File("stubs/dbserver/seed.json").toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        LocalDbServer s = new LocalDbServer(db, new File("stubs/dbserver/www"));
        s.start(PORT);
        return s;
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds; fails after 15 s. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.MILLISECONDS);
            try { if (Boolean.TRUE.equals(condition.call())) return; } catch (RuntimeException ignored) {}
            Thread.sleep(40);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** The next activity the app started, past system requests such as the permission dialog. */
    static Intent nextStarted(Activity a) {
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) i = Shadows.shadowOf(a).getNextStartedActivity();
        return i;
    }

    /** Visible texts under a view, in layout order. */
    static List<String> texts(View v) {
        List<String> out = new ArrayList<String>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first visible view under root whose own text is exactly the given one. */
    static TextView findText(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable ancestor of the view showing the text. */
    static void click(View root, String text) {
        View v = findText(root, text);
        if (v == null) throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }
}
