package unnamed;

import android.content.DialogInterface;

/**
 * A message's no: the message closes.
 */
public class CloseListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dismiss rather than cancel, so any cancel listener stays silent.
        dialog.dismiss();
    }
}
