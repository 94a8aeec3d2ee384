/*
 * On a tap it recreates the given activity, so the screen runs its lifecycle again from creation.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The retry prompt's retry: the screen starts again.
 */
public class OkListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public OkListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.recreate();
    }
}
