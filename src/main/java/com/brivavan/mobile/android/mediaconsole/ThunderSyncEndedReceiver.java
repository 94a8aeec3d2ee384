package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A sync ended ("OneSyncEnded"): once a library account is signed in, the library is set up and
 * the screen closes, back to the bookshelf.
 */
class ThunderSyncEndedReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderSyncEndedReceiver(Fragment_SetupOverDriveThunder fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Closes once signed in, whatever the sync was; while the activity is finishing, a later
        // sync end does nothing.
        if (OmcApplication.getInstance().isSignedIn() && fragment.activity != null && !fragment.activity.isFinishing()) {
            fragment.hideProgress();
            fragment.activity.finish();
        }
    }
}
