package jp.co.tellelio.android.util;

import android.content.Context;

/**
 * Records user events. The analytics service can't be had here, so each event goes to the log.
 */
public class AnalyticsTracker {

    public static void trackEvent(Context context, String category, String action) {
        trackEvent(context, category, action, null);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        AppLog.info("event: " + category + " / " + action + (label == null ? "" : " / " + label));
    }
}
