/*
 * Keeps an optional action and an optional handler; on any button it runs the action, then sends
 * 8880013.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

/**
 * An error notice's OK: its action runs, then the handler closes the screen (8880013).
 */
public class ConfirmRunnableListener implements DialogInterface.OnClickListener {
    private final Runnable runnable;
    private final Handler handler;

    public ConfirmRunnableListener(Runnable runnable, Handler handler) {
        this.runnable = runnable;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The action runs before the close message is sent, so it runs while the screen is still
        // open; a null action only closes.
        if (runnable != null) {
            runnable.run();
        }
        if (handler != null) {
            handler.sendEmptyMessage(8880013);
        }
    }
}
