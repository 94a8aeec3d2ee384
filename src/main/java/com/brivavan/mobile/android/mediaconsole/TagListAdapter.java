package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's columns in landscape (one or two).
 */
public class TagListAdapter extends ChoiceListAdapter {

    public TagListAdapter(Context context) {
        // A stored count of 1 or 2 becomes index 0 or 1.
        super(context, context.getResources().getStringArray(R.array.reader_column_counts),
                AppSettings.getEpubLandscapeLayout(context) - 1);
    }
}
