package unnamed;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * The image viewer's page: shown once loaded, with the back and forward buttons enabled by its
 * history; a failed load closes the viewer.
 */
public class ImageViewerClient extends WebViewClient {
    private final ImageButton back;
    private final ImageButton forward;
    private final ProgressBar busy;
    private final Dialog dialog;

    public ImageViewerClient(ImageButton back, ImageButton forward, ProgressBar busy, Dialog dialog) {
        this.back = back;
        this.forward = forward;
        this.busy = busy;
        this.dialog = dialog;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The page stays hidden behind the busy indicator until it has finished loading.
        busy.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        // Both buttons are re-read after every load, because each page changes the history.
        back.setEnabled(view.canGoBack());
        forward.setEnabled(view.canGoForward());
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        dialog.dismiss();
    }
}
