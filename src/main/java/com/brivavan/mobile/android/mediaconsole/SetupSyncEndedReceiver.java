package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A sync ended ("OneSyncEnded"): once the device is authorized, the setup is done and the screen
 * closes, back to the bookshelf.
 */
class SetupSyncEndedReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDrive fragment;

    SetupSyncEndedReceiver(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (OmcApplication.getInstance().isAuthorized() && fragment.activity != null && !fragment.activity.isFinishing()) {
            fragment.hideProgress();
            fragment.activity.finish();
        }
    }
}
