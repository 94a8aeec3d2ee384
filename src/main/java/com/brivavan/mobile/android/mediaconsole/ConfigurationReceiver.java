package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Redraws the player notification after a configuration change (language, for one), so its
 * text follows the new resources.
 */
class ConfigurationReceiver extends BroadcastReceiver {

    private final OmcService service;

    ConfigurationReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skipped while the service has no player.
        if (service.player != null) {
            service.player.updateNotification();
        }
    }
}
