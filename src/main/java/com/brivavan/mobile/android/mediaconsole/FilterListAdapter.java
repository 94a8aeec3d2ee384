/*
 * Lists the theme names and passes the stored colour-scheme value straight in as the selected
 * index into epub_themes.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's colour themes.
 */
public class FilterListAdapter extends ChoiceListAdapter {

    public FilterListAdapter(Context context) {
        super(context, context.getResources().getStringArray(R.array.epub_themes),
                AppSettings.getEpubColorScheme(context));
    }
}
