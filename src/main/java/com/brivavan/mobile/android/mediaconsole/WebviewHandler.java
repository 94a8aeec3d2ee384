package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The web page screen's timer: when the Back window (9996583) runs out, the next Back goes back
 * in the history again.
 */
class WebviewHandler extends Handler {
    private final Activity_Webview activity;

    WebviewHandler(Activity_Webview activity) {
        // On the main looper, so cancelExitPrompt runs on the main thread.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message message) {
        // Every other message code is ignored.
        if (message.what == 9996583) {
            activity.cancelExitPrompt();
        }
    }
}
