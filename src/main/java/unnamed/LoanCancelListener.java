package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The borrow prompt's no: the screen that needed the loan closes.
 */
public class LoanCancelListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public LoanCancelListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Declining the loan finishes the whole screen, not only the dialog.
        activity.finish();
    }
}
