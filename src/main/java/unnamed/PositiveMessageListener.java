package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * A confirm dialog's yes: sends the dialog's positive message to its handler.
 */
public class PositiveMessageListener implements DialogInterface.OnClickListener {
    private final Message message;

    public PositiveMessageListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (message.getTarget() != null) {
            // The message is sent as a copy, so the kept one stays unsent and can be reused; with
            // no target nothing happens.
            Message.obtain(message).sendToTarget();
        }
    }
}
