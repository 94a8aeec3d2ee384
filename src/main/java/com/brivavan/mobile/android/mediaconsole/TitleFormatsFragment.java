/*
 * Reads the MediaItem from the fragment's arguments and collects each format's name in list order.
 * The names are shown one per line on the scrolling text page built by TitleInfoFragment.textPage.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.NameIdPair;

import java.util.ArrayList;
import java.util.List;

/**
 * The Formats page of the title details: the formats the title comes in, one a line.
 */
public class TitleFormatsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must carry a MediaItem under "MediaItem". Without them, the next line
        // fails on null.
        MediaItem mediaItem = getArguments().getParcelable("MediaItem");
        List<String> names = new ArrayList<String>();
        // Null formats give an empty list, so the page shows blank text instead of failing.
        if (mediaItem.formats != null) {
            for (NameIdPair format : mediaItem.formats) {
                names.add(format.name);
            }
        }
        return TitleInfoFragment.textPage(getActivity(), TextUtils.join("\n", names));
    }
}
