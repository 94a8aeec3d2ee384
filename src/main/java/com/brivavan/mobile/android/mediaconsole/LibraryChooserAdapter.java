package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

/**
 * The libraries shown on the bookshelf, by name.
 */
public class LibraryChooserAdapter extends ArrayAdapter<String> {

    public final List<SourceNugget> sources = new ArrayList<SourceNugget>();

    public LibraryChooserAdapter(Context context, OmcService service) {
        super(context, android.R.layout.simple_list_item_1);
        List<SourceNugget> found = service.getSources(true);
        if (found != null) {
            sources.addAll(found);
        }
        for (SourceNugget source : sources) {
            add(source.name);
        }
    }
}
