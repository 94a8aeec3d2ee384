package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The bookshelf's filter: all titles (id -1), then each content type that the titles have (id:
 * the type's ordinal).
 */
class FilterSpinnerAdapter extends ArrayAdapter<String> {

    private final List<Integer> ids = new ArrayList<Integer>();

    // The entries are drawn in the action bar's theme, like the spinner they are in.
    FilterSpinnerAdapter(OmcActivity activity, List<MediaNugget> items) {
        super(activity.actionBarView.getContext(), android.R.layout.simple_spinner_item);
        Context context = getContext();
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        String[] names = context.getResources().getStringArray(R.array.content_types);
        // ids runs parallel to the entries, so getItemId maps a position to its filter.
        ids.add(-1);
        add(context.getString(R.string.filter_all));
        // Types follow declaration order and each is listed once; content_types must be ordered
        // like ContentType.
        for (ContentType type : ContentType.values()) {
            for (MediaNugget media : items) {
                if (media.type == type) {
                    ids.add(type.ordinal());
                    add(names[type.ordinal()]);
                    // Stops at the first title of this type; one is enough to list it.
                    break;
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }
}
