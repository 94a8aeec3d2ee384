package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

/**
 * A reader setting picked from its list: the setting is stored, the list closes, and the dialog's
 * message goes to the reader's handler with the new value in arg1.
 */
public abstract class SettingPickListener implements AdapterView.OnItemClickListener {
    protected final Activity activity;
    private final Dialog dialog;
    private final Message message;

    protected SettingPickListener(Activity activity, Dialog dialog, Message message) {
        this.activity = activity;
        this.dialog = dialog;
        this.message = message;
    }

    // Stores the choice at the position and returns its value.
    protected abstract int choose(int position);

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The choice is stored before the list closes and before the handler hears of it, so the
        // setting is already saved when the message arrives.
        int value = choose(position);
        dialog.dismiss();
        // Without a target the pick is still stored, but nothing is reported.
        if (message.getTarget() != null) {
            Message choice = Message.obtain(message);
            choice.arg1 = value;
            choice.sendToTarget();
        }
    }
}
