package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device's steps with the account: once the device is on the account's device list
 * ("OneDevicePut"), the setup goes on with the device's activation.
 */
class ThunderActivationReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderActivationReceiver(Fragment_SetupOverDriveThunder fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared first, so an intent without an action is ignored; only
        // OneDevicePut moves the activation on.
        if ("com.brivavan.mobile.android.mediaconsole.OneDevicePut".equals(intent.getAction()))
            fragment.continueActivation();
    }
}
