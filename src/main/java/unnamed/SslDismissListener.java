/*
 * Stops the web view's page load when the SSL warning dialog is cancelled, such as by the back
 * key.
 */
package unnamed;

import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Cancelling the SSL warning stops the page.
 */
public class SslDismissListener implements DialogInterface.OnCancelListener {
    private final WebView webView;

    public SslDismissListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        webView.stopLoading();
    }
}
