package com.brivavan.mobile.android.mediaconsole;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The reader's touches while its progress overlay is up: a tap anywhere closes the overlay.
 */
class ReaderGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final Activity_EpubReader reader;

    ReaderGestureListener(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // True from onDown is needed for the detector to report the later single tap.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        reader.toggleOverlay();
        return true;
    }
}
