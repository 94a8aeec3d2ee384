package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

/**
 * All the libraries, those shown on the bookshelf checked.
 */
public class SelectListAdapter extends ArrayAdapter<String> {

    public final List<SourceNugget> sources = new ArrayList<SourceNugget>();

    public SelectListAdapter(Context context, OmcService service) {
        super(context, android.R.layout.simple_list_item_multiple_choice);
        List<SourceNugget> found = service.getSources(false);
        if (found != null) {
            sources.addAll(found);
        }
        for (SourceNugget source : sources) {
            add(source.name);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
        view.setChecked(sources.get(position).display);
        return view;
    }
}
