package com.brivavan.mobile.android.mediaconsole;

/**
 * The web page screen's page events, which Fragment_Webview passes to its activity.
 */
public interface PageListener {
    void onPageStarted(String url);

    void onPageTitleChanged();
}
