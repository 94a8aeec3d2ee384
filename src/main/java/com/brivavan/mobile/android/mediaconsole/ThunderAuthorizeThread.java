package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.SetupTask;

/**
 * Authorizes the device without a library account, then syncs the account (the setup closes
 * when the sync ends). A server that can't be reached takes the connection-failed path.
 */
class ThunderAuthorizeThread extends Thread {
    private final Fragment_SetupOverDriveThunder fragment;
    private final OmcActivity activity;

    ThunderAuthorizeThread(Fragment_SetupOverDriveThunder fragment, OmcActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The server call stays on this thread; the result is handled on the main thread.
        final boolean authorized = SetupTask.authorize(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A result that arrives after the screen closed is dropped.
                if (activity.isFinishing()) {
                    return;
                }
                if (authorized) {
                    // Progress stays up here; the sync-ended receiver hides it when it closes the
                    // screen.
                    fragment.recoverSetup();
                } else {
                    fragment.hideProgress();
                    if (fragment.callback != null)
                        fragment.callback.onConnectionFailed();
                }
            }
        });
    }
}
