/*
 * Lists the orientation labels, with the stored orientation checked.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's screen orientations.
 */
public class SearchListAdapter extends ChoiceListAdapter {

    public SearchListAdapter(Context context) {
        // The stored setting is looked up in the values array to find which label row is checked.
        super(context, context.getResources().getStringArray(R.array.reader_orientations),
                indexOf(context, R.array.reader_orientation_values, AppSettings.getScreenOrientation(context)));
    }
}
