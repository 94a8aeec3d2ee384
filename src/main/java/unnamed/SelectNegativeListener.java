package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * The rebuild confirm's no: sends the negative message to the calling handler.
 */
public class SelectNegativeListener implements DialogInterface.OnClickListener {
    private final Message message;

    public SelectNegativeListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A copy is sent, never the held message, so each click delivers one; without a target
        // nothing is sent.
        if (message.getTarget() != null) {
            Message.obtain(message).sendToTarget();
        }
    }
}
