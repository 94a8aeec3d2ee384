/*
 * Stores the picked list position as the reader's colour scheme and hands the same position back
 * to the base class.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

/**
 * The reader's colour theme, picked.
 */
public class FilterPickListener extends SettingPickListener {
    public FilterPickListener(Activity activity, Dialog dialog, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // The position is the theme's index, in EpubThemes' order of the colour scheme setting.
        AppSettings.setEpubColorScheme(activity, position);
        return position;
    }
}
