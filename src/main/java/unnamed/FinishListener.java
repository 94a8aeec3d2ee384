/*
 * Finishes the OmcActivity it was given when any button of its dialog is clicked, closing that
 * screen.
 */
package unnamed;

import android.content.DialogInterface;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

/**
 * The leave-anyway prompt's OK: the screen closes.
 */
public class FinishListener implements DialogInterface.OnClickListener {
    private final OmcActivity activity;

    public FinishListener(OmcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is not checked, so every button wired to this listener closes the screen.
        activity.finish();
    }
}
