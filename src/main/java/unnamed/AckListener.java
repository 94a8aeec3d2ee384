package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The error message's OK: the screen that could not open its title closes.
 */
public class AckListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public AckListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button of the dialog closes the screen, whichever was pressed.
        activity.finish();
    }
}
