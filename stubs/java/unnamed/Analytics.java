/*
 * Stand-in for the usage analytics service, which is not rebuilt here: every event the app
 * reports is handed to android.util.Log under the tag "Analytics" and goes nowhere else.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void trackDownload(Context context, ContentType type, ContentFormat format, Context service) {
        Log.i(TAG, "download " + type + " " + format);
    }

    public static void trackRemoval(Context context, MediaNugget media, Context service) {
        Log.i(TAG, "removal " + (media == null ? null : media.title));
    }

    public static void trackReturn(Context context, MediaNugget media, Context service) {
        Log.i(TAG, "return " + (media == null ? null : media.title));
    }

    public static void logEvent(Context context, AnalyticsEvent event, ContentType type, String title) {
        Log.i(TAG, event + " " + type + " " + title);
    }

    public static void track(Context context, AnalyticsEvent event, String label, String detail, int value) {
        Log.i(TAG, event + " " + label + " " + detail + " " + value);
    }

    public static void trackCategory(Context context, AnalyticsCategory category) {
        Log.i(TAG, String.valueOf(category));
    }

    public static void trackEvent(Context context, AnalyticsCategory category, String action, String label) {
        Log.i(TAG, category + " " + action + " " + label);
    }

    public static void trackEventValue(Context context, AnalyticsCategory category, String action, String label, int value) {
        Log.i(TAG, category + " " + action + " " + label + " " + value);
    }
}
