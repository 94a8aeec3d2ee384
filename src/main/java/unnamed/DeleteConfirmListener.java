package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The delete confirm's yes: sends the positive message, which carries the title's place in the
 * grid, to the grid's handler.
 */
public class DeleteConfirmListener implements DialogInterface.OnClickListener {
    private final Message message;

    public DeleteConfirmListener(Activity activity, MediaNugget media, Message message) {
        this.message = message;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // With no target the message cannot be sent, and the click does nothing.
        if (message.getTarget() != null) {
            // A copy is sent so the dialog's message can still be sent on a later click; a Message
            // may be sent only once.
            Message.obtain(message).sendToTarget();
        }
    }
}
