package unnamed;

import android.content.DialogInterface;
import android.os.Message;

/**
 * The finish prompt's no: sends its negative message to the handler.
 */
public class RetryNegativeListener implements DialogInterface.OnClickListener {
    private final Message message;

    public RetryNegativeListener(Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (message.getTarget() != null) {
            // A copy goes out, so the held message stays reusable; with no target nothing is sent.
            Message.obtain(message).sendToTarget();
        }
    }
}
