package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * The service's main-thread handler; it carries the delayed server sync messages.
 */
class MessageHandler extends Handler {

    private final OmcService service;

    MessageHandler(OmcService service) {
        // Bound to the main looper, so sync messages run on the main thread whichever thread
        // builds this handler.
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message message) {
        OmcService.handleSyncMessage(service, message);
    }
}
