package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The download notices' no or OK: the notice closes.
 */
public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(Activity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only closes the notice; which button was pressed does not matter.
        dialog.dismiss();
    }
}
