package com.brivavan.mobile.android.mediaconsole.framework;

import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs a screen has shown. The screen clears them when it goes away, so that no dialog
 * outlives its window.
 */
public class DialogManager {

    private final List<Dialog> dialogs = new ArrayList<Dialog>();

    // A null dialog (one the helper chose not to show) is ignored.
    public void show(Dialog dialog) {
        if (dialog != null) {
            dialogs.add(dialog);
        }
    }

    public void clear() {
        for (Dialog dialog : dialogs) {
            // Dismissing a dialog whose window is gone can throw; the others are still dismissed.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // its window is already gone
            }
        }
        // Emptied even when dismissals failed, so no dialog stays held.
        dialogs.clear();
    }
}
