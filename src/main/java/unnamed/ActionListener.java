package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;

/**
 * The paused-download prompt's "download now": downloads may use mobile data, and the handler
 * tries again (8879999, with the address).
 */
public class ActionListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final Handler handler;
    private final String url;

    public ActionListener(Activity activity, Handler handler, String url) {
        this.activity = activity;
        this.handler = handler;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The setting is saved before the retry, so the retried download may already use mobile
        // data. Without a handler the setting still changes, but nothing retries.
        AppSettings.setMobileData(activity, true);
        if (handler != null) {
            handler.obtainMessage(8879999, url).sendToTarget();
        }
    }
}
