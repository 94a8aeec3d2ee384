package com.brivavan.mobile.android.mediaconsole;

import android.view.animation.Animation;
import android.widget.LinearLayout;

import unnamed.ConnectionCheck;

/**
 * Ends the fade-out of the reader's progress overlay: the overlay goes, the page takes the
 * touches again and, in full screen, the status bar hides.
 */
class HideAnimationListener implements Animation.AnimationListener {
    private final Activity_EpubReader reader;

    HideAnimationListener(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        reader.progressPanel.setVisibility(LinearLayout.GONE);
        // The pager may not exist yet; when it does, it takes touches again now the overlay is
        // gone.
        if (reader.pager != null) reader.pager.touchable = true;
        // Hidden only in full screen; otherwise the status bar is left as it is.
        if (reader.fullScreen) ConnectionCheck.setStatusBarVisible(reader, false, reader.fullScreen);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
