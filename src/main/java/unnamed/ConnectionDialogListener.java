/*
 * Sends the handler a retry or give-up message, or opens the network settings; the message depends
 * on the button and on the bError flag fixed at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;

import com.brivavan.mobile.android.mediaconsole.OmcService;

/**
 * The connection prompt: yes (or connect) has the handler try again (8879999); after an error no
 * gives up (8880000), otherwise it opens the network settings.
 */
public class ConnectionDialogListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final boolean bError;
    private final Activity activity;

    public ConnectionDialogListener(OmcService service, Handler handler, boolean bError, Activity activity) {
        this.handler = handler;
        this.bError = bError;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only BUTTON_POSITIVE retries; the negative and neutral buttons both take the branches
        // below.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (handler != null) {
                handler.sendEmptyMessage(8879999);
            }
        } else if (bError) {
            if (handler != null) {
                handler.sendEmptyMessage(8880000);
            }
        } else {
            // This path sends no message to the handler, so any retry has to come from elsewhere.
            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }
}
