/*
 * Checks, under Robolectric, that starting the application keeps AppRate's launch count and
 * install date, that AppStateManager's foreground flag follows a page's lifecycle, and that the
 * options menu and the up button link the top-level pages. The first test clears AppRate's static
 * singleton and its preferences file, so its counts start from zero within a process that runs
 * many tests. The second test registers binders from real AudioService and AudioCacheService
 * instances, so the audio page's service bindings connect while it is set up.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;

import hotchemi.android.rate.AppRate;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The application's start and the pages' shared navigation. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void countsLaunchesKeepsInstallDateAndReportsForeground() throws Exception {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // AppRate keeps the first application it is given for the whole process, and each test
        // has an application of its own: start this one's count afresh.
        Field rateSingleton = AppRate.class.getDeclaredField("singleton");
        rateSingleton.setAccessible(true);
        rateSingleton.set(null, null);
        SharedPreferences ratePreferences = app.getSharedPreferences("android_rate_pref_file", 0);
        ratePreferences.edit().clear().commit();

        // The first onCreate should count one launch and store a non-zero install date.
        app.onCreate();
        assertEquals(1, ratePreferences.getInt("android_rate_launch_times", 0));
        long installed = ratePreferences.getLong("android_rate_install_date", 0L);
        assertNotEquals(0L, installed);

        // A second onCreate raises the count to 2 and must leave the first install date as it was.
        app.onCreate();
        assertEquals(2, ratePreferences.getInt("android_rate_launch_times", 0));
        assertEquals(installed, ratePreferences.getLong("android_rate_install_date", 0L));

        // setup() takes the page through create, start and resume; once the only page is paused
        // and stopped, the flag must be false.
        ActivityController<Website751165> page = Robolectric.buildActivity(Website751165.class).setup();
        assertTrue(AppStateManager.inForeground);
        page.pause().stop();
        assertFalse(AppStateManager.inForeground);
    }

    @Test
    public void menuOffersOtherTopLevelPagesAndUpGoesToTheFirst() {
        MivorioApplication app = (MivorioApplication) RuntimeEnvironment.getApplication();
        // Robolectric answers bindService with these binders; the cache service is matched by the
        // whole intent, so the page has to bind with ACTION_START for the connection to arrive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        ActivityController<Audio551743> first = Robolectric.buildActivity(Audio551743.class).setup();
        // The first audio page is expected to have no reachable parent under the "material" style.
        assertFalse(new MivorioActivity.ParentReachabilityChecker().isReachable(first.get(), "material"));
        first.pause().stop().destroy();

        Website751165 web = Robolectric.buildActivity(Website751165.class).setup().get();
        Menu menu = shadowOf(web).getOptionsMenu();
        assertEquals("Audio 1", menu.findItem(1).getTitle().toString());
        assertNull(menu.findItem(8));
        assertEquals("Facebook", menu.findItem(9).getTitle().toString());
        assertTrue(shadowOf(web).clickMenuItem(9));
        assertEquals(Facebook68927.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

        assertTrue(new MivorioActivity.ParentReachabilityChecker().isReachable(web, "material"));
        // Up from the web page must start the first audio page with FLAG_ACTIVITY_CLEAR_TOP, so a
        // copy already in the back stack is brought forward instead of a new one being stacked.
        assertTrue(shadowOf(web).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(web).getNextStartedActivity();
        assertEquals(Audio551743.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
