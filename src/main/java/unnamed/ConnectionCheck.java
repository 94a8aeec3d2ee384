package unnamed;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.Date;

/**
 * Connectivity and text helpers shared by the service and the screens.
 */
public final class ConnectionCheck {

    /**
     * True while the device has a connected network.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        // isConnected, not merely available, so a network that is still connecting gives false.
        return network != null && network.isConnected();
    }

    /**
     * Decodes HTML markup and entities in a title file's text ("&amp;" to "&"); null gives "".
     */
    public static Spanned decode(String text) {
        return Html.fromHtml(text != null ? text : "");
    }

    // ---- screen helpers ----

    public static int dpToPx(Context context, int dp) {
        // Rounds rather than truncates: at density 1.5, 10 dp is 15 px and 3 dp is 4.5, which
        // becomes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        // At density 1.5, 15 px gives 10 dp and 5 px gives 3.33, which becomes 3.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // The date as the device's settings write it.
    public static String formatDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * The status bar and the action bar show or hide together; outside full screen they always
     * show.
     */
    public static void setStatusBarVisible(Activity activity, boolean visible, boolean fullScreen) {
        Window window = activity.getWindow();
        // Activities without the support action bar only have their window flag changed.
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (visible || !fullScreen) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null) {
                actionBar.show();
            }
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    // The navigation bar hides until the user swipes it in.
    public static void hideSystemUi(Activity activity) {
        // LAYOUT_STABLE keeps the content from jumping as the bars come and go; IMMERSIVE_STICKY
        // shows them briefly on a swipe and then hides them again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // The navigation bar follows the action bar: hidden while it is hidden, shown while it shows.
    public static void applySystemUi(AppCompatActivity activity) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null && !actionBar.isShowing()) {
            hideSystemUi(activity);
        } else {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so it clears every flag that hideSystemUi set,
            // LAYOUT_STABLE included.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // A brightness from 0 to 1 for this screen; a negative one follows the system's.
    public static void setScreenBrightness(Activity activity, float brightness) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE hands control back to the system; values above 1 are capped, so
        // 1.3 becomes 1.0.
        params.screenBrightness = brightness < 0 ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : Math.min(brightness, 1.0f);
        // Changed params take effect only once they are set back on the window.
        window.setAttributes(params);
    }
}
