package com.brivavan.mobile.android.ooyala;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The area of the video screen that the player plays into.
 */
public class OmcPlayerLayout extends FrameLayout {
    /**
     * This two-argument constructor lets the layout be inflated from XML.
     */
    public OmcPlayerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
