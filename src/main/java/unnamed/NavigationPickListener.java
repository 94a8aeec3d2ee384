/*
 * Stores the picked list position itself as the screen-margin setting and, through
 * SettingPickListener, reports that same position as the new value.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.NavigationListAdapter;

/**
 * The reader's page margins, picked.
 */
public class NavigationPickListener extends SettingPickListener {
    public NavigationPickListener(Dialog dialog, NavigationListAdapter adapter, Activity activity, Message message) {
        super(activity, dialog, message);
    }

    @Override
    protected int choose(int position) {
        // No value table is consulted, so position 2 is stored as margin 2.
        AppSettings.setScreenMargins(activity, position);
        return position;
    }
}
