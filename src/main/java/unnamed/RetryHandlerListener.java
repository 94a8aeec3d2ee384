/*
 * Sends the empty message 8879999 to the handler on a tap; with a null handler the tap does
 * nothing.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * The connection prompt's retry: the handler tries again (8879999).
 */
public class RetryHandlerListener implements DialogInterface.OnClickListener {
    private final Handler handler;

    public RetryHandlerListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (handler != null) {
            handler.sendEmptyMessage(8879999);
        }
    }
}
