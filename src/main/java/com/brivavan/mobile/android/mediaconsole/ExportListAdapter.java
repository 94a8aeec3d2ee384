package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;

/**
 * The reader's screen timeouts, in minutes (0 keeps the system's).
 */
public class ExportListAdapter extends ChoiceListAdapter {

    public ExportListAdapter(Context context) {
        // The stored timeout is looked up in the values array, so labels and values must keep the
        // same order.
        super(context, context.getResources().getStringArray(R.array.reader_timeouts),
                indexOf(context, R.array.reader_timeout_values, AppSettings.getScreenTimeout(context)));
    }
}
