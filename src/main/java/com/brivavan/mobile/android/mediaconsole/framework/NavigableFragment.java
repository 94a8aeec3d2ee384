package com.brivavan.mobile.android.mediaconsole.framework;

import android.support.v4.app.Fragment;

/**
 * A fragment with a history of its own that the Back key walks first.
 */
public abstract class NavigableFragment extends Fragment {

    /**
     * True while the fragment's own history has a step to go back to.
     */
    public abstract boolean canGoBack();

    public abstract void goBack();
}
