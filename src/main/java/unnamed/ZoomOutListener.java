/*
 * Each click on the attached view calls zoomOut once on the WebView given at construction.
 */
package unnamed;

import android.view.View;
import android.webkit.WebView;

/**
 * The word lookup's zoom out.
 */
public class ZoomOutListener implements View.OnClickListener {
    private final WebView webView;

    public ZoomOutListener(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(View view) {
        webView.zoomOut();
    }
}
