package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * A confirm dialog's no: sends the dialog's negative message to its handler.
 */
public class NegativeMessageListener implements DialogInterface.OnClickListener {
    private final Message message;

    public NegativeMessageListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (message.getTarget() != null) {
            // A copy is sent, so the held message can go out again on a later tap; with no target
            // nothing is sent.
            Message.obtain(message).sendToTarget();
        }
    }
}
