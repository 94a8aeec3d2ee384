package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

/**
 * The continue prompt's yes: the handler gets the positive message (8880001, arg1 -1: no item).
 */
public class OkMessageListener implements DialogInterface.OnClickListener {
    private final Handler handler;

    public OkMessageListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (handler != null) {
            // The handler reads arg1 -1 as no item; with no handler, the tap only closes the
            // dialog.
            Message.obtain(handler, 8880001, -1, 0).sendToTarget();
        }
    }
}
