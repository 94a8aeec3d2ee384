/*
 * Shows the library chooser's rows in a multiple-choice layout, each row checked from its source's
 * display flag.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

/**
 * All the libraries, those shown on the bookshelf checked.
 */
public class SelectListAdapter extends LibraryChooserAdapter {

    public SelectListAdapter(Context context, OmcService service) {
        super(context, service, android.R.layout.simple_list_item_multiple_choice, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the base builds rows from the platform's multiple-choice item.
        // The check is set on every call, so a reused row never keeps an earlier row's state.
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        view.setChecked(sources.get(position).display);
        return view;
    }
}
