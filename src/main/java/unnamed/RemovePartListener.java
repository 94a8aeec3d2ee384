/*
 * Closes the part dialog and asks the service to reset the download of the part held in the shared
 * PartChoiceState.
 */
package unnamed;

import android.view.View;

/**
 * The part dialog's remove: the part's download is deleted.
 */
public class RemovePartListener implements View.OnClickListener {
    private final PartChoiceState state;

    public RemovePartListener(PartChoiceState state) {
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        state.dialog.dismiss();
        // The dialog is already closed, so a failed reset is only logged under code 1038.
        try {
            state.service.resetPartDownload(state.part.partId.intValue());
        } catch (Exception e) {
            ErrorLogger.log(1038, e);
        }
    }
}
