package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The web page fragment's messages (8880014: a title file to import, its "url" in the data),
 * handled on the main thread.
 */
class ServiceHandler extends Handler {
    private final Fragment_Webview fragment;

    ServiceHandler(Fragment_Webview fragment) {
        // Main looper: messages posted from worker threads are handled where the fragment's views
        // can be touched.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        Fragment_Webview.handleServiceMessage(fragment, message);
    }
}
