package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Refreshes the service's connected state; when the device comes back online, the stored
 * download queue carries on.
 */
class NetworkReceiver extends BroadcastReceiver {

    private final OmcService service;

    NetworkReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before isConnected(), which refreshes the field; downloads resume only on a change
        // from offline to online.
        boolean wasConnected = service.connected;
        if (service.isConnected() && !wasConnected) {
            OmcService.continueDownloads(service);
        }
    }
}
