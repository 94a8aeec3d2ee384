package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's page margins (0 none; the others index EpubThemes.marginScales).
 */
public class NavigationListAdapter extends ChoiceListAdapter {

    public NavigationListAdapter(Context context) {
        // The stored margin setting is used as the selected position, so it must stay a valid
        // index into reader_margin_sizes.
        super(context, context.getResources().getStringArray(R.array.reader_margin_sizes),
                AppSettings.getScreenMargins(context));
    }
}
