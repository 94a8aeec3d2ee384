/*
 * Maps the picked position to an orientation value from the reader_orientation_values array,
 * stores that value and reports it as the new setting.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.R;

/**
 * The reader's screen orientation, picked.
 */
public class SearchPickListener extends SettingPickListener {
    public SearchPickListener(Activity activity, Dialog dialog, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // The list rows must follow the array's order, and position must lie within the array.
        int orientation = activity.getResources().getIntArray(R.array.reader_orientation_values)[position];
        AppSettings.setScreenOrientation(activity, orientation);
        return orientation;
    }
}
