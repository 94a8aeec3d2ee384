package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A memory card came back: its state is recorded and queued downloads carry on.
 */
class MediaMountedReceiver extends BroadcastReceiver {

    private final OmcService service;

    MediaMountedReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The card's state is recorded before downloads resume; nothing from the intent is read.
        OmcService.checkStorageMounted(service);
        OmcService.continueDownloads(service);
    }
}
