/*
 * Clears longPressActive on release or cancel; DecrementLongClick's next run then stops reposting
 * itself and resets repeating.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.view.MotionEvent;
import android.view.View;

/**
 * Letting go of the selector's decrement button ends its repeat.
 */
class DecrementTouch implements View.OnTouchListener {

    private final NumberSelector selector;

    DecrementTouch(NumberSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            selector.longPressActive = false;
        }
        // False leaves the event unconsumed, so the button's click and long-click detection still
        // work.
        return false;
    }
}
