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
        this(context, service, android.R.layout.simple_list_item_1, true);
    }

    // The libraries (those shown on the bookshelf, or all) in the given item layout.
    LibraryChooserAdapter(Context context, OmcService service, int layout, boolean shownOnly) {
        super(context, layout);
        List<SourceNugget> found = service.getSources(shownOnly);
        // A null list leaves the adapter empty.
        if (found != null) {
            sources.addAll(found);
        }
        // sources and the entries share positions, so entry i names sources.get(i).
        for (SourceNugget source : sources) {
            add(source.name);
        }
    }
}
