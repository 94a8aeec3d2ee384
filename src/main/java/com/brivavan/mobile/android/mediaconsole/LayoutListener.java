package com.brivavan.mobile.android.mediaconsole;

import android.view.ViewTreeObserver;

/**
 * Runs once after the video screen is laid out anew (after a configuration change) and puts
 * the controls and system UI back in the state that playback asks for.
 */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Fragment_VideoPlayer fragment;

    LayoutListener(Fragment_VideoPlayer fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so it runs only once; later layouts would otherwise call updateSystemUi
        // again.
        fragment.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        fragment.updateSystemUi(false);
    }
}
