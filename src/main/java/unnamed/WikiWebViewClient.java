/*
 * Keeps the word-lookup dialog on the lookup site. A link whose host equals the given host loads
 * in place with the key header, and any other link opens in the system browser. The spinner shows
 * from page start to page finish, the page appears when it finishes, and a load error dismisses
 * the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.brivavan.mobile.android.epub.EpubOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * The word lookup's page: pages of the lookup site load in the dialog with the site's key header,
 * other links open in the browser; the page shows once loaded, and a failed load closes the dialog.
 */
public class WikiWebViewClient extends WebViewClient {
    private final Activity activity;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Dialog dialog;
    private final String host;
    private final ProgressBar busy;

    public WikiWebViewClient(Activity activity, String keyName, String keyValue, Dialog dialog, String host, ProgressBar busy,
                             EpubOptions options, WebView webView, ImageButton zoomIn, ImageButton zoomOut) {
        this.activity = activity;
        // The header map stays empty unless both the key name and value are given.
        if (keyName != null && keyValue != null) {
            headers.put(keyName, keyValue);
        }
        this.dialog = dialog;
        this.host = host;
        this.busy = busy;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An address with no host, such as a mailto link, never matches and goes to the browser.
        if (host.equals(Uri.parse(url).getHost())) {
            view.loadUrl(url, headers);
        } else {
            ToastUtils.openUrl(activity, url);
        }
        // Returning true in both cases stops the web view from loading the link a second time.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        busy.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        busy.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        dialog.dismiss();
    }
}
