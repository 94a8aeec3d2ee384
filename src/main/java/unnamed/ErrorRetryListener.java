/*
 * Closes the activity it was built with when a dialog button is clicked, whatever the button.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The retry prompt's cancel: the screen closes.
 */
public class ErrorRetryListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ErrorRetryListener(Boolean bRetry, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The button in which is not checked, so any button given this listener closes the screen.
        activity.finish();
    }
}
