package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * An action prompt's yes runs the action; its no (the setup screen's only button) tells the handler
 * (8880000).
 */
public class ActionRunnableListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final Runnable action;

    public ActionRunnableListener(Activity activity, Handler handler, Runnable action) {
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button other than the positive one, neutral included, sends 8880000. A null action
        // makes yes do nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (action != null) {
                action.run();
            }
        } else if (handler != null) {
            handler.sendEmptyMessage(8880000);
        }
    }
}
