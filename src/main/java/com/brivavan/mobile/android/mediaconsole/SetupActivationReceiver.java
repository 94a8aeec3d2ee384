package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device's steps with the account: once the device is on the account's device list
 * ("OneDevicePut"), the setup goes on with the device's activation. The activation's own steps
 * ("OneActivationGet", "OneActivationPut") end in the account change that the setup waits for.
 */
class SetupActivationReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDrive fragment;

    SetupActivationReceiver(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The constant is compared first, so an intent with no action is ignored instead of
        // throwing; any action but OneDevicePut is ignored as well.
        if ("com.brivavan.mobile.android.mediaconsole.OneDevicePut".equals(intent.getAction()))
            fragment.continueActivation();
    }
}
