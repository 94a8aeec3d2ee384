package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * The finish prompt's yes: sends its message (finish) to the handler.
 */
public class RetryPositiveListener implements DialogInterface.OnClickListener {
    private final Message message;

    public RetryPositiveListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (message.getTarget() != null) {
            // A copy is sent, so the held message stays reusable; no target means nothing is sent.
            Message.obtain(message).sendToTarget();
        }
    }
}
