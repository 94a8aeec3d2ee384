package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

/**
 * The SSL warning's go back: the page is not loaded.
 */
public class SslPositiveListener implements DialogInterface.OnClickListener {
    private final SslErrorHandler handler;

    public SslPositiveListener(SslErrorHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // cancel ends the load waiting on the certificate error; the page stays unloaded.
        handler.cancel();
    }
}
