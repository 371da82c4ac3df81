package com.mivorio.dev842139.app994095;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import rating.prompt.core.RatePreferences;

/** The application's start and the pages' shared navigation. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void countsLaunchesKeepsInstallDateAndReportsForeground() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        assertEquals(1, RatePreferences.getLaunchTimes(app));
        long installed = app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installed);

        app.onCreate();
        assertEquals(2, RatePreferences.getLaunchTimes(app));
        assertEquals(installed, app.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L));

        ActivityController<Website751165> page = Robolectric.buildActivity(Website751165.class).setup();
        assertTrue(AppStateManager.inForeground);
        page.pause().stop();
        assertFalse(AppStateManager.inForeground);
    }

    @Test
    public void menuOffersOtherTopLevelPagesAndUpGoesToTheFirst() {
        Website751165 first = Robolectric.buildActivity(Website751165.class).setup().get();
        Menu menu = shadowOf(first).getOptionsMenu();
        assertNull(menu.findItem(1));
        assertEquals("Facebook", menu.findItem(2).getTitle().toString());
        assertTrue(shadowOf(first).clickMenuItem(2));
        assertEquals(Facebook68927.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new MivorioActivity.ParentReachabilityChecker().isReachable(first, "material"));

        Facebook68927 second = Robolectric.buildActivity(Facebook68927.class).setup().get();
        assertTrue(new MivorioActivity.ParentReachabilityChecker().isReachable(second, "material"));
        assertTrue(shadowOf(second).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(second).getNextStartedActivity();
        assertEquals(Website751165.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
