package com.brivavan.mobile.android.mediaconsole;

import android.view.View;

/**
 * A tap on the selector's decrement button: one step.
 */
class DecrementClick implements View.OnClickListener {

    private final NumberSelector selector;

    DecrementClick(NumberSelector selector) {
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        // A single step; a held press repeats through DecrementLongClick instead.
        selector.decrement();
    }
}
