/*
 * Turns a picked list position into a timeout in minutes by reading the reader_timeout_values
 * resource, stores it in the settings and returns those minutes to the base class.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.ExportListAdapter;
import com.brivavan.mobile.android.mediaconsole.R;

/**
 * The reader's screen timeout, picked (minutes; the handler hands them to the pager).
 */
public class ExportPickListener extends SettingPickListener {
    public ExportPickListener(ExportListAdapter adapter, Activity activity, Message message, Dialog dialog) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // The position indexes the resource array directly, so the list's entries must stay in the
        // same order as these values; a position past the array's end throws.
        int minutes = activity.getResources().getIntArray(R.array.reader_timeout_values)[position];
        AppSettings.setScreenTimeout(activity, minutes);
        return minutes;
    }
}
