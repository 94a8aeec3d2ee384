/*
 * Hands ChoiceListAdapter the spacing labels and the stored spacing unchanged, so the label order
 * must match the stored values.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's line spacings (0 the most compact).
 */
public class SortListAdapter extends ChoiceListAdapter {

    public SortListAdapter(Context context) {
        super(context, context.getResources().getStringArray(R.array.reader_line_spacings),
                AppSettings.getEpubLineSpacing(context));
    }
}
