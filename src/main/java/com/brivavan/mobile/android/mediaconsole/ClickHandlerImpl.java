package com.brivavan.mobile.android.mediaconsole;

import android.view.View;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;

/**
 * Clicks on the title details header: the creator's name opens a search for the creator's titles
 * in the same library.
 */
final class ClickHandlerImpl implements View.OnClickListener {

    private final Fragment_LibraryTitleDetails fragment;

    ClickHandlerImpl(Fragment_LibraryTitleDetails fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        if ((view.getId() == R.id.pane_creatorText) && (view.getTag() != null)) {
            Activity_Library_Search.start(view.getContext(), fragment.library, null,
                    new MediaCreator((String) view.getTag()));
        }
    }
}
