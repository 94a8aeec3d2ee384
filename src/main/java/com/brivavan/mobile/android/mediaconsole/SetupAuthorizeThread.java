package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.SetupTask;

/**
 * Authorizes the device without a library account ("not now"). The first time, the account is
 * then synced and the setup closes when the sync ends; otherwise the setup closes at once. A
 * server that can't be reached takes the connection-failed path.
 */
class SetupAuthorizeThread extends Thread {
    private final Fragment_SetupOverDrive fragment;
    private final boolean isFirstTime;
    private final OmcActivity activity;

    SetupAuthorizeThread(Fragment_SetupOverDrive fragment, boolean isFirstTime, OmcActivity activity) {
        this.fragment = fragment;
        this.isFirstTime = isFirstTime;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The server call stays on this background thread; only its result crosses to the main
        // thread, where the fragment's views are touched.
        final boolean authorized = SetupTask.authorize(activity);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen may have closed while authorizing; the result is then dropped.
                if (activity.isFinishing()) {
                    return;
                }
                if (!authorized) {
                    fragment.hideProgress();
                    if (fragment.callback != null)
                        fragment.callback.onConnectionFailed();
                } else if (isFirstTime) {
                    // Progress is left showing here; the sync-ended receiver hides it when it
                    // closes the screen.
                    fragment.checkAuthorization();
                } else {
                    fragment.hideProgress();
                    activity.finish();
                }
            }
        });
    }
}
