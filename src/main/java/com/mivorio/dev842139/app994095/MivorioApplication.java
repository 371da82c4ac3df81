/*
 * Application subclass that installs MultiDex and keeps static handles to the resources and
 * application context. It counts started activities to detect moving between foreground and
 * background. The counter raises onForegroundChanged, and the listener set in onCreate forwards it
 * to AppStateManager. Startup also sets up config and ads and the rate prompt.
 */
package com.mivorio.dev842139.app994095;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    /**
     * The listener is static and replaceable. Until onCreate assigns it, the lifecycle callbacks
     * skip notifying.
     */
    public static ForegroundListener foregroundListener;
    private static Resources resources;
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * true means the app came to the foreground, and false means it left. Only the background call
     * is given the app context.
     */
    static void dispatchForegroundChange(boolean foreground) {
        if (foreground){
            AppStateManager.onForeground();
        } else {
            AppStateManager.onBackground(appContext);
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed this early, before classes from secondary dex files are
        // loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public final void onActivityResumed(Activity activity) {
            }

            @Override
            public final void onActivityPaused(Activity activity) {
            }

            @Override
            public final void onActivityStopped(Activity activity) {
                // The counter reaching 0 means no activity is visible, so the app is reported as
                // backgrounded. An activity switch starts the new one before stopping the old one,
                // so the count does not dip to 0.
                activityCount--;
                if (activityCount == 0){
                    if (MivorioApplication.foregroundListener != null){
                        foregroundListener.onForegroundChanged(false);
                    }
                }
            }

            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public final void onActivityDestroyed(Activity activity) {
            }

            @Override
            public final void onActivityStarted(Activity activity) {
                // Only the change from 0 to 1 reports foreground. Further activities starting
                // while one is visible do not repeat it.
                activityCount ++;
                if (activityCount == 1){
                    if (MivorioApplication.foregroundListener != null){
                        foregroundListener.onForegroundChanged(true);
                    }
                }
            }
        });

        MivorioApplication.resources = getResources();
        MivorioApplication.appContext = getApplicationContext();
        foregroundListener = MivorioApplication::dispatchForegroundChange;

        ConfigInitializer.initialize();

        AdHelper.initialize();

        // With these settings the prompt may show after 1 launch and 0 days installed, and a
        // reminder comes again after 2 days.
        AppRate androidRate = AppRate.with(this);
        androidRate.setLaunchTimes(1);
        androidRate.setInstallDays(0);
        androidRate.setRemindInterval(2);
        androidRate.setMessage(R.string.rate_popup_text);

        // Record the install date on first launch and count launches for the rating prompt. This
        // counts process starts, not activity starts. For example, a stored 4 becomes 5.
        androidRate.monitor();
    }

    /**
     * This counts activities that are started and not yet stopped. Only the main thread's
     * lifecycle callbacks touch it.
     */
    public int activityCount = 0;

    public interface ForegroundListener {
        void onForegroundChanged(boolean fg);
    }

}
