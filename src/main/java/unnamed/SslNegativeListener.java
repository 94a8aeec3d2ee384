package unnamed;

import android.content.DialogInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * The SSL warning's continue: the page loads despite the certificate.
 */
public class SslNegativeListener implements DialogInterface.OnClickListener {
    private final SslErrorHandler handler;

    public SslNegativeListener(SslErrorHandler handler, WebView webView) {
        this.handler = handler;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // proceed lets the load that waits on the certificate error go on.
        handler.proceed();
    }
}
