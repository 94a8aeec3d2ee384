/*
 * Shows the MediaItem's description, run through ConnectionCheck.decode, in a padded, scrolling
 * text view. textPage builds that view and is shared with the Formats page.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;

import unnamed.ConnectionCheck;

/**
 * The About page of the title details: the title's description.
 */
public class TitleInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MediaItem mediaItem = getArguments().getParcelable("MediaItem");
        return textPage(getActivity(), ConnectionCheck.decode(mediaItem.description));
    }

    static View textPage(Context context, CharSequence text) {
        TextView textView = new TextView(context);
        // 16 dp of padding on every side, converted to pixels for this screen.
        int padding = ConnectionCheck.dpToPx(context, 16);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);

        // Wrapped in a ScrollView so text longer than the page can scroll.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(textView);
        return scrollView;
    }
}
