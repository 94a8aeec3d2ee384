/*
 * Writes the picked list position, unchanged, as the EPUB reader's line spacing setting and
 * returns that same value.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

/**
 * The reader's line spacing, picked.
 */
public class SortPickListener extends SettingPickListener {
    public SortPickListener(Dialog dialog, Activity activity, Message message) {
        // The superclass takes the arguments in a different order: activity, dialog, message.
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        AppSettings.setEpubLineSpacing(activity, position);
        return position;
    }
}
