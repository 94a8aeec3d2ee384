package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

import unnamed.ErrorLogger;
import unnamed.HttpMethod;
import unnamed.HttpRequest;
import unnamed.ToastUtils;
import unnamed.UrlBuilder;

/**
 * Imports a title file that the library site handed over, through the service: an .acsm is
 * fetched and fulfilled, an .epub imported, an .odm (with the web view's user agent) added. The
 * service's broadcasts (the collection changed, or an error) end the "Importing" overlay.
 */
class ImportThread extends Thread {
    private final Fragment_Webview fragment;
    private final String url;

    ImportThread(Fragment_Webview fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override
    public void run() {
        Context context = fragment.activity.getApplicationContext();
        try {
            OmcService service = fragment.service;
            // Only the path decides the type, so a query string does not hide the extension;
            // lower-casing lets ".EPUB" match.
            String path = Uri.parse(url).getPath().toLowerCase(Locale.US);
            if (path.endsWith(".acsm")) {
                String acsm = new HttpRequest(HttpMethod.GET, url, UrlBuilder.createSession(context)).execute().getBody();
                service.fulfillAcsm(acsm, false);
            } else if (path.endsWith(".epub")) {
                service.importEpub(url, false);
            } else {
                service.addMedia(url, false, fragment.userAgent);
            }
        } catch (Throwable e) {
            ErrorLogger.log(1118, e);
            ToastUtils.showError(context, context.getString(R.string.error_add_title), e, 1118);
        }
    }
}
