package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The library setup's messages (the connection prompt's retry and cancel), handled on the main
 * thread.
 */
class ThunderHandler extends Handler {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderHandler(Fragment_SetupOverDriveThunder fragment) {
        // Bound to the main looper, so messages run on the main thread whichever thread built the
        // handler.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        fragment.onHandlerMessage(message);
    }
}
