package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * The delete confirm's no: sends the dialog's negative message to its handler.
 */
public class CancelMessageListener implements DialogInterface.OnClickListener {
    private final Message message;

    public CancelMessageListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Sending a message that has no target would throw.
        if (message.getTarget() != null) {
            // A copy is sent, so the original stays usable if the button is pressed again.
            Message.obtain(message).sendToTarget();
        }
    }
}
