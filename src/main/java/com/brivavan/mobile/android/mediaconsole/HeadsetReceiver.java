package com.brivavan.mobile.android.mediaconsole;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.ErrorLogger;

/**
 * Pauses playback when the headset is unplugged or a Bluetooth headset goes away: the video
 * player's when built for the video screen, the service's player when built for OmcService.
 */
class HeadsetReceiver extends BroadcastReceiver {
    private Fragment_VideoPlayer fragment;
    private OmcService service;

    HeadsetReceiver(Fragment_VideoPlayer fragment) {
        this.fragment = fragment;
    }

    HeadsetReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // the sticky plug state delivered on registering is no change
        if (isInitialStickyBroadcast()) {
            return;
        }
        String action = intent.getAction();
        // For a plug event, state 0 means unplugged; any other action counts when it is an ACL
        // disconnect or carries a disconnected profile state.
        boolean gone = "android.intent.action.HEADSET_PLUG".equals(action) ? intent.getIntExtra("state", 0) == 0
                : "android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)
                || intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1) == BluetoothProfile.STATE_DISCONNECTED;
        if (!gone) {
            return;
        }
        // Failures while pausing are logged, not thrown out of the receiver.
        try {
            if (fragment != null) {
                if (fragment.ooyalaPlayer != null && fragment.ooyalaPlayer.r()) {
                    fragment.ooyalaPlayer.h();
                }
            } else {
                // Built by the service constructor, fragment is null and service is set.
                service.pausePlayback();
            }
        } catch (Exception e) {
            ErrorLogger.log(1067, e);
        }
    }
}
