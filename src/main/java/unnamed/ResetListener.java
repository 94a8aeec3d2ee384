package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

import com.brivavan.mobile.android.mediaconsole.OmcService;

/**
 * The reset confirm's yes: every title is removed, then the handler has the account synced again
 * (8880014).
 */
public class ResetListener implements DialogInterface.OnClickListener {
    private final OmcService service;
    private final Handler handler;

    public ResetListener(OmcService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Titles are removed before the sync request, so the sync starts from an empty shelf;
        // without a handler, no sync follows.
        service.removeAllMedia();
        if (handler != null) {
            handler.sendEmptyMessage(8880014);
        }
    }
}
