package com.brivavan.mobile.android.mediaconsole;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import unnamed.OmcDialogs;

/**
 * The library site's pages. A link to a title file (.odm, .epub, .acsm) is not opened but
 * imported (8880014 to the fragment's handler), a link to an MP3 plays in an audio app, and every
 * other page opens in the web view. The activity hears of each page; certificate problems and
 * HTTP sign-ins are asked of the user.
 */
class WebClient extends WebViewClient {
    private final Fragment_Webview fragment;

    WebClient(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Any link followed ends the pending Back prompt, as the Back window running out would.
        if (fragment.navListener != null)
            fragment.navListener.cancelExitPrompt();

        // Only the lower-cased path is checked, so the query and letter case do not hide a file
        // link: /get/Book.EPUB?x=1 counts as .epub. A URL with no path gives "" and loads
        // normally.
        String path = Uri.parse(url).getPath();
        path = path != null ? path.toLowerCase(Locale.US) : "";
        if (path.endsWith(".odm") || path.endsWith(".epub") || path.endsWith(".acsm")) {
            // The link is taken even with no handler; nothing is imported then.
            if (Fragment_Webview.handler != null) {
                Message message = Fragment_Webview.handler.obtainMessage(8880014);
                Bundle data = new Bundle();
                data.putString("url", url);
                message.setData(data);
                message.sendToTarget();
            }
            return true;
        }
        if (path.endsWith(".mp3")) {
            Fragment_Webview.playAudio(fragment, url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (fragment.listener != null)
            fragment.listener.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (fragment.listener != null)
            fragment.listener.onPageTitleChanged();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The decision is left to the dialog; this method neither proceeds nor cancels the load
        // itself.
        fragment.activity.dialogManager.show(OmcDialogs.showSslErrorDialog(fragment.activity, view, handler, error));
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        fragment.activity.dialogManager.show(OmcDialogs.showHttpAuthDialog(fragment.activity, host, handler));
    }
}
