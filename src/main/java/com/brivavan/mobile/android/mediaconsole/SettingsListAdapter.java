/*
 * Offers the font sizes, checking the row whose entry in that same array matches the stored size.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's font sizes.
 */
public class SettingsListAdapter extends ChoiceListAdapter {

    public SettingsListAdapter(Context context) {
        super(context, ChoiceListAdapter.labels(context, R.array.reader_font_sizes),
                indexOf(context, R.array.reader_font_sizes, AppSettings.getEpubFontSize(context)));
    }
}
