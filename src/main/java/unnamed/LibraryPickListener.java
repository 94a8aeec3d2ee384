/*
 * Stores the picked font: choose() maps the list position to the FontFamily constant with that
 * ordinal and saves it in AppSettings.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

/**
 * The reader's font, picked.
 */
public class LibraryPickListener extends SettingPickListener {
    public LibraryPickListener(Activity activity, Dialog dialog, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // Rows must follow FontFamily's declaration order; a position past the last constant
        // throws.
        AppSettings.setFontFamily(activity, FontFamily.values()[position]);
        return position;
    }
}
