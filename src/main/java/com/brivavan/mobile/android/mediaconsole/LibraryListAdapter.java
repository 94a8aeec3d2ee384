/*
 * Shows the font names and selects the stored FontFamily by its ordinal, so reader_fonts must list
 * fonts in the enum's declaration order.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's fonts (FontFamily, in order).
 */
public class LibraryListAdapter extends ChoiceListAdapter {

    public LibraryListAdapter(Context context) {
        super(context, context.getResources().getStringArray(R.array.reader_fonts),
                AppSettings.getEpubFontFamily(context).ordinal());
    }
}
