/*
 * Resolves the activity the manifest marks as launcher and registers the real binders of the audio
 * and cache services for binding. It then builds the activity and keeps running each service the
 * app starts until none is left. IntentService instances run onHandleIntent on the test thread,
 * others get onStartCommand, and each class is created once and reused from the services map.
 * Finally the visible views are walked to print the screen, and the test checks that every track
 * title of the first playlist and the empty player state appear as text.
 */
package com.mivorio.dev842139.app994095;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app as the home screen does: the manifest's launcher activity, through
 * MivorioApplication, with the services it starts and binds run as Android runs them, and prints
 * what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void startsLauncherActivity() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The query is limited to the app's package, and the first match is taken as the launcher
        // activity.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MivorioApplication);
        // Android binds and runs the app's services; Robolectric only records them, so they are run here.
        Map<String, Service> services = new HashMap<>();
        services.put(AudioService.class.getName(), Robolectric.buildService(AudioService.class).create().get());
        // Robolectric connects a bindService call only to a binder registered for the component,
        // so AudioService's own onBind result is registered here. The cache service's binder is
        // registered only for an intent with its ACTION_START action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                services.get(AudioService.class.getName()).onBind(null));
        services.put(AudioCacheService.class.getName(), Robolectric.buildService(AudioCacheService.class).create().get());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), services.get(AudioCacheService.class.getName()).onBind(null));
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // At most 20 rounds run, which ends the loop even if services keep starting one another; a
        // round with no new start intent stops it early.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                break;
            }
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name)) {
                // A service first seen here is created and kept by class name, so later intents
                // for it reach the same instance.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
            }
            if (services.get(name) instanceof IntentService) {
                onHandleIntent.invoke(services.get(name), started);
            } else {
                // The loop counter doubles as the start id.
                services.get(name).onStartCommand(started, 0, i);
            }
        }
        // A final idle delivers what the last services posted before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder screen = new StringBuilder("Screen of " + type.getSimpleName() + ": " + activity.getTitle() + "\n");
        print(activity.getWindow().getDecorView(), screen);
        System.out.print(screen);
        // Each title must appear as its own text line, and the no-track text must be followed
        // directly by two 0:00 lines.
        for (String title : activity.getResources().getStringArray(R.array.Audio551743_track_titles)) {
            assertTrue(screen.toString().contains("  text: " + title + "\n"));
        }
        assertTrue(screen.toString().contains("  text: " + activity.getString(R.string.no_track) + "\n  text: 0:00\n  text: 0:00\n"));
    }

    /**
     * Walks the view tree depth first, in child order, and skips an invisible or gone view
     * together with all its children. A TextView with text, including subclasses such as buttons,
     * adds a text line, and a WebView adds its URL.
     */
    private static void print(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  text: ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            screen.append("  web page: ").append(((WebView) view).getUrl()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
