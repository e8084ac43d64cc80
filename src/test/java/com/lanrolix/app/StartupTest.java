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
        assertTrue(first.isFinishing());

        DeviceSetupActivity setup = Robolectric.buildActivity(DeviceSetupActivity.class, next).setup().get();
        android.view.ViewGroup col = (android.view.ViewGroup) setup.findViewById(android.R.id.content);
        android.view.ViewGroup choices = (android.view.ViewGroup) col.getChildAt(0);
        choices.getChildAt(1).performClick(); // phone
        Intent home = Shadows.shadowOf(setup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, home).setup();
        assertNotNull(main.get().findViewById(R.id.chipRow));
        assertTrue(!main.get().isFinishing());
    }
}
