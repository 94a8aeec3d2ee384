package com.brivavan.mobile.android.mediaconsole;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.SetupTask;

/**
 * The account setup's pages: once they hand over the signed-in session, the sign-in goes on
 * without them; each finished page is checked for the site's auth cookie.
 */
class SetupWebViewClient extends WebViewClient {
    private final Fragment_SetupOverDrive fragment;

    SetupWebViewClient(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL carrying a session is never loaded: the sign-in thread takes over, and true keeps
        // the web view from opening it.
        String session = SetupTask.getSession(url);
        if (session == null) {
            // False lets the web view load every other URL itself.
            return false;
        }
        fragment.startRequestThread(session);
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        fragment.loading = false;
        fragment.checkSignInCookie(url);
    }
}
