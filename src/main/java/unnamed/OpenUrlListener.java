/*
 * Holds an activity and an address and, on a tap, hands both to ToastUtils.openUrl; which button
 * was pressed is ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * A message's yes: its address opens.
 */
public class OpenUrlListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String url;

    public OpenUrlListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ToastUtils.openUrl(activity, url);
    }
}
