package com.brivavan.mobile.android.mediaconsole;

import android.view.View;

/**
 * A long press on the selector's increment button: one step every repeat interval until the
 * button is let go (IncrementTouch).
 */
class IncrementLongClick implements View.OnLongClickListener, Runnable {

    private final NumberSelector selector;

    IncrementLongClick(NumberSelector selector) {
        this.selector = selector;
    }

    @Override
    public boolean onLongClick(View view) {
        selector.longPressActive = true;
        // A long press while a repeat is still scheduled must not post a second runnable, or each
        // interval would step twice.
        if (!selector.repeating) {
            selector.repeating = true;
            selector.repeatHandler.post(this);
        }
        return true;
    }

    @Override
    public void run() {
        if (selector.longPressActive) {
            selector.increment();
            selector.repeatHandler.postDelayed(this, selector.repeatIntervalMs);
        } else {
            // Cleared only here, so a new long press can restart the repeat once this last run has
            // seen the release.
            selector.repeating = false;
        }
    }
}
