package rating.prompt.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the rating-prompt library's counters, which is not served: the same preferences
 * file and keys that the app writes.
 */
public class RatePreferences {
    private static final String PREF_FILE_NAME = "android_rate_pref_file";
    private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";

    public static SharedPreferences.Editor getEditor(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).edit();
    }

    public static int getLaunchTimes(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_LAUNCH_TIMES, 0);
    }
}
