package com.brivavan.mobile.android.mediaconsole;

import unnamed.SetupTask;

/**
 * The library setup tried again after a lost connection: with the device authorized, the
 * setup page loads again.
 */
class ThunderSetupTask extends SetupTask {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderSetupTask(Fragment_SetupOverDriveThunder fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Boolean authorized) {
        if (fragment.activity == null || fragment.activity.isFinishing()) {
            return;
        }
        fragment.hideProgress();
        // An unauthorized result only hides progress; unlike the account setup, no
        // connection-failed callback is made.
        if (authorized.booleanValue())
            fragment.reloadSetupUrl();
    }
}
