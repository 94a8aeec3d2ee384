package com.brivavan.mobile.android.mediaconsole;

import android.view.View;

/**
 * A tap on the selector's increment button: one step.
 */
class IncrementClick implements View.OnClickListener {

    private final NumberSelector selector;

    IncrementClick(NumberSelector selector) {
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        // A single step; a held press repeats through IncrementLongClick instead.
        selector.increment();
    }
}
