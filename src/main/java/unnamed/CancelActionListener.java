package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * The paused-download prompt's "keep paused": the handler is told no (8880000).
 */
public class CancelActionListener implements DialogInterface.OnClickListener {
    private final Handler handler;

    public CancelActionListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The same code, 8880000, as the connection prompt's cancel; only the receiving handler
        // gives it meaning.
        if (handler != null) {
            handler.sendEmptyMessage(8880000);
        }
    }
}
