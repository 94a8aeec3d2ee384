/*
 * Looks up the font size for the picked position in the reader_font_sizes array, stores it as the
 * reader's font size and reports that size as the value.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.R;

/**
 * The reader's font size, picked.
 */
public class SettingsPickListener extends SettingPickListener {
    public SettingsPickListener(Activity activity, Dialog dialog, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // Position 0 gives the array's first entry, so the list rows must follow the array's
        // order.
        int size = activity.getResources().getIntArray(R.array.reader_font_sizes)[position];
        AppSettings.setEpubFontSize(activity, size);
        return size;
    }
}
