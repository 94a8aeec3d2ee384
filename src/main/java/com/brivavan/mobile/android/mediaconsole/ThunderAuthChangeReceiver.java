package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The account's authorization changed (the device's activation ended, a library came in): the
 * setup checks it again, which syncs the account.
 */
class ThunderAuthChangeReceiver extends BroadcastReceiver {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderAuthChangeReceiver(Fragment_SetupOverDriveThunder fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The change is acted on only with a bound service and a signed-in account; otherwise it
        // is dropped, not kept for later.
        if (fragment.service != null && OmcApplication.getInstance().isSignedIn())
            fragment.recoverSetup();
    }
}
