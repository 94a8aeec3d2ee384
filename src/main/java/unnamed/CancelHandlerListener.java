/*
 * Keeps a possibly null handler and, on any button, sends it 8880000.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * The connection prompt's cancel: the handler gives up (8880000).
 */
public class CancelHandlerListener implements DialogInterface.OnClickListener {
    private final Handler handler;

    public CancelHandlerListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // A null handler makes the button only close the dialog.
        if (handler != null) {
            handler.sendEmptyMessage(8880000);
        }
    }
}
