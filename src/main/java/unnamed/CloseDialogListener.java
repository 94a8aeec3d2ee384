/*
 * Keeps one dialog and dismisses it whenever the view it is attached to is clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * The word lookup's close button.
 */
public class CloseDialogListener implements View.OnClickListener {
    private final Dialog dialog;

    public CloseDialogListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
