package unnamed;

import android.content.DialogInterface;

/**
 * A message's OK: nothing more to do.
 */
public class NoOpListener implements DialogInterface.OnClickListener {
    /**
     * Empty on purpose: the dialog closes itself after the button is pressed.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
