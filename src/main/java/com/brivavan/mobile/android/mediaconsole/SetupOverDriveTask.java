package com.brivavan.mobile.android.mediaconsole;

import unnamed.SetupTask;

/**
 * The account setup tried again after a lost connection: with the device authorized, a signed-in
 * account is checked (and synced) and otherwise the first step is offered again. A server that
 * still can't be reached takes the connection-failed path again.
 */
class SetupOverDriveTask extends SetupTask {
    private final Fragment_SetupOverDrive fragment;

    SetupOverDriveTask(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    protected void onPostExecute(Boolean authorized) {
        // The result can arrive after the screen went away or while the fragment has no activity;
        // either way nothing is done.
        if (fragment.activity == null || fragment.activity.isFinishing()) {
            return;
        }
        fragment.hideProgress();
        // The result is unboxed, so it must not be null.
        if (!authorized.booleanValue()) {
            if (fragment.callback != null)
                fragment.callback.onConnectionFailed();
            return;
        }
        if (OmcApplication.getInstance().isSignedIn())
            fragment.checkAuthorization();
        else
            fragment.showStepOne();
    }
}
