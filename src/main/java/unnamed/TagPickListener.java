/*
 * Saves the picked landscape column count for the EPUB reader and returns it.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

/**
 * The reader's columns in landscape, picked.
 */
public class TagPickListener extends SettingPickListener {
    public TagPickListener(Dialog dialog, Activity activity, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // Positions count from 0 and columns from 1, so position 0 stores and returns 1.
        AppSettings.setEpubLandscapeLayout(activity, position + 1);
        return position + 1;
    }
}
