/*
 * Keeps the service's bluetoothA2dp field in step with the system. The field is set to the A2DP
 * proxy when that profile connects and reset to null when it disconnects. Any other profile is
 * ignored.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;

/**
 * Keeps the service's handle on the Bluetooth A2DP profile while the system provides it.
 */
class BluetoothListener implements BluetoothProfile.ServiceListener {

    private final OmcService service;

    BluetoothListener(OmcService service) {
        this.service = service;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only an A2DP proxy is cast and stored, so a proxy for another profile never lands in the
        // field.
        if (profile == BluetoothProfile.A2DP) {
            service.bluetoothA2dp = (BluetoothA2dp) proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.A2DP) {
            service.bluetoothA2dp = null;
        }
    }
}
