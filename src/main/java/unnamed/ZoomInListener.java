/*
 * Each click on the attached view calls zoomIn once on the WebView given at construction.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

/**
 * The word lookup's zoom in.
 */
public class ZoomInListener implements View.OnClickListener {
    private final WebView webView;

    public ZoomInListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(View view) {
        webView.zoomIn();
    }
}
