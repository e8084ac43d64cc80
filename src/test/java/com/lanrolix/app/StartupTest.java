/*
 * Follows the first-run device question to each answer. On a fresh install MainActivity hands over
 * to the setup screen and finishes. Choosing the phone returns to a MainActivity that stays open
 * and shows the welcome dialog. Choosing the TV leads to the TV home, and later starts go there
 * too. The TV test then pairs the two profiles through a six-digit code held by the local server,
 * driving the phone and TV screens one after another in the same process.
 */
package com.lanrolix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void freshInstallAsksForTheDeviceAndPhoneReachesHome() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(DeviceSetupActivity.class.getName(), next.getComponent().getClassName());
        // Finishing is what marks this start as a hand-over rather than a screen opened on top.
        assertTrue(first.isFinishing());

        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class, next).setup().get();
        android.view.ViewGroup col = (android.view.ViewGroup) setup.findViewById(android.R.id.content);
        // The setup screen's content holds one column whose children are the choices: child 1 is
        // the phone and child 2 the TV.
        android.view.ViewGroup choices = (android.view.ViewGroup) col.getChildAt(0);
        choices.getChildAt(1).performClick(); // phone
        Intent home = Shadows.shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        // Built from the intent the setup screen started, so it opens with the choice already
        // saved.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        assertNotNull(main.get().findViewById(R.id.chipRow));
        assertTrue(!main.get().isFinishing());
        // The welcome dialog is the latest dialog Robolectric saw shown.
        android.app.Dialog welcome = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        assertNotNull(welcome.findViewById(R.id.btnWelcomeEnter));
    }

    @Test
    public void tvChoiceReachesTvHomeWhereTheTvIsPairedWithAPhoneCode() throws Exception {
        // Only this test needs the server, so it is started here, and the finally block stops it
        // to free the port even when an assertion fails.
        dbserver.LocalDbServer server = TestSupport.startServer();
        try {
            DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class).setup().get();
            android.view.ViewGroup choices = (android.view.ViewGroup) ((android.view.ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
            choices.getChildAt(2).performClick(); // TV
            assertEquals(TvActivity.class.getName(), Shadows.shadowOf(setup).getNextStartedActivity().getComponent().getClassName());

            // A later start goes straight to the TV home.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(TvActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());

            // The phone's profile gets a pair code that the server holds and "Vincular TV" shows;
            // the TV claims it on the pairing screen opened from its profile.
            final ProfileActivity phone = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            TestSupport.waitFor("pair code", () -> phone.tvPairCode.getText().toString().matches("\\d{6}"));
            final String code = phone.tvPairCode.getText().toString();
            // The code is stored under pairCodes with used set to false until a TV claims it.
            assertEquals(false, ((org.json.JSONObject) server.get("pairCodes/" + code)).get("used"));
            phone.findViewById(R.id.rowPairTv).performClick();
            assertTrue(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString().contains(code));
            TvActivity tv = Robolectric.buildActivity(TvActivity.class).setup().get();
            tv.findViewById(R.id.btnTvProfile).performClick();
            Intent profile = Shadows.shadowOf(tv).getNextStartedActivity();
            while (!profile.getComponent().getClassName().endsWith("TvProfileActivity")) profile = Shadows.shadowOf(tv).getNextStartedActivity();
            TvProfileActivity p = Robolectric.buildActivity(TvProfileActivity.class, profile).setup().get();
            assertTrue(TestSupport.texts(p.getWindow().getDecorView()).contains("Sin vincular"));
            TestSupport.click(p.getWindow().getDecorView(), "Vincular con un teléfono");
            final TvPairingActivity pairing = Robolectric.buildActivity(TvPairingActivity.class, Shadows.shadowOf(p).getNextStartedActivity()).setup().get();
            pairing.codeInput.setText(code);
            TestSupport.click(pairing.getWindow().getDecorView(), "Vincular");
            TestSupport.waitFor("paired", pairing::isFinishing);
            // A freshly built profile screen reads the pairing state anew and must show the linked
            // status.
            assertTrue(TestSupport.texts(Robolectric.buildActivity(TvProfileActivity.class).setup().get().getWindow().getDecorView()).toString().contains("Vinculada"));
        } finally {
            server.stop();
        }
    }
}
