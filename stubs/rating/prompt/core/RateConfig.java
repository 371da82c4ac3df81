package rating.prompt.core;

import android.content.Context;

/**
 * Replacement for the rating-prompt library's settings, which is not served: the conditions under
 * which the prompt becomes eligible, kept once per process.
 */
public class RateConfig {
    private static RateConfig instance;

    public Context context;
    public int launchTimes;
    public int installDays;
    public int remindInterval;
    public DialogOptions dialogOptions = new DialogOptions();

    public static class DialogOptions {
        public int messageTextResId;
    }

    public static synchronized RateConfig getInstance(Context context) {
        if (instance == null) {
            instance = new RateConfig();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }
}
