package analytics;

import android.content.Context;

/** Stand-in for the analytics tracker the editor calls; it records nothing. */
public class AnalyticsTracker {
    public static void init(Context context) {
    }

    public static void refresh(Context context) {
    }
}
