/*
 * Keeps one dialog and dismisses it whenever the view it is attached to is clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

/**
 * The image viewer's close button.
 */
public class CloseImageListener implements View.OnClickListener {
    private final Dialog dialog;

    public CloseImageListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
