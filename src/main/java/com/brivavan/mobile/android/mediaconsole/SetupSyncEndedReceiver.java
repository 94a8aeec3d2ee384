package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.AppSettings;

/**
 * A sync ended ("OneSyncEnded"): once the device holds a token, the setup is done and the screen
 * closes, back to the bookshelf.
 */
class SetupSyncEndedReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDrive fragment;

    SetupSyncEndedReceiver(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every sync end is heard, but the screen closes only once a token is stored; a later sync
        // end does nothing while the activity is finishing.
        if (AppSettings.getOneToken(context) != null && fragment.activity != null && !fragment.activity.isFinishing()) {
            fragment.hideProgress();
            fragment.activity.finish();
        }
    }
}
