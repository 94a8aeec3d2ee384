package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcFragment;

import unnamed.SetupTask;

/**
 * Signs in with the session that the sign-in pages handed over; the device's registration with
 * the account (OneDevicePut) carries the setup on. A session that can't be used goes to the
 * screen (OmcFragment.Callback.onSignInFailed).
 */
class SetupRequestThread extends Thread {
    private final OmcFragment fragment;
    private final OmcActivity activity;
    private final OmcService service;
    private final String session;

    /**
     * Activity and service are read from the fragment now, so a service that binds after
     * construction is not seen by this thread.
     */
    SetupRequestThread(Fragment_SetupOverDrive fragment, String session) {
        this(fragment, fragment.activity, fragment.service, session);
    }

    // The library setup's fragment (ThunderRequestThread) signs in the same way.
    SetupRequestThread(OmcFragment fragment, OmcActivity activity, OmcService service, String session) {
        this.fragment = fragment;
        this.activity = activity;
        this.service = service;
        this.session = session;
        setName("request");
    }

    @Override
    public void run() {
        // A null result means the sign-in went through; the setup then waits for OneDevicePut, and
        // progress stays up.
        final Throwable failure = SetupTask.signIn(activity, service, session);
        if (failure == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is hidden even when the screen is finishing; only the failure callback
                // is skipped then.
                fragment.hideProgress();
                if (!activity.isFinishing() && fragment.callback != null)
                    fragment.callback.onSignInFailed(failure);
            }
        });
    }
}
