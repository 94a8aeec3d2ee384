package com.brivavan.mobile.android.mediaconsole.framework;

import android.support.v4.app.Fragment;

/**
 * A setup screen's fragment: it shows its progress and status over its page, may take the Back
 * key (handlesBack, then onBack), and tells the hosting screen, its callback, when the
 * connection is lost or a sign-in fails.
 */
public abstract class OmcFragment extends Fragment {

    /**
     * The hosting screen.
     */
    public interface Callback {
        void onConnectionFailed();

        void onSignInFailed(Throwable failure);
    }

    /**
     * Null until the hosting screen sets it.
     */
    public Callback callback = null;

    public abstract void showStatus(String msgText);

    public abstract void onBack();

    /**
     * Asked before onBack, so a fragment that returns false never has onBack called on a Back
     * press.
     */
    public abstract boolean handlesBack();

    public abstract void showProgress(String msgText);

    public abstract void hideProgress();
}
