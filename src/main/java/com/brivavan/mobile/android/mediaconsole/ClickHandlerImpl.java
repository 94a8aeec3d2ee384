package com.brivavan.mobile.android.mediaconsole;

import android.content.Intent;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;

import unnamed.UrlBuilder;

/**
 * Clicks on the title details header: the creator's name opens a search for the creator's titles
 * in the same library; Borrow or Place Hold opens the title's page on the library's site in the
 * app's web screen, where its file link borrows it and its hold link places the hold.
 */
final class ClickHandlerImpl implements View.OnClickListener {

    private final Fragment_LibraryTitleDetails fragment;

    ClickHandlerImpl(Fragment_LibraryTitleDetails fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        // Only a creator text tagged with the creator's name searches; the tag must be a String
        // for the cast.
        if ((view.getId() == R.id.pane_creatorText) && (view.getTag() != null)) {
            // No keywords: the search is by creator alone, in the same library.
            Activity_Library_Search.start(view.getContext(), fragment.library, null,
                    new MediaCreator((String) view.getTag()));
        } else if ((view.getId() == R.id.primaryButton) && (fragment.mediaItem != null)) {
            view.getContext().startActivity(new Intent(view.getContext(), Activity_Webview.class).putExtra("url",
                    UrlBuilder.getTitlePageUrl(view.getContext(), fragment.mediaItem.libraryKey, fragment.mediaItem.id)));
        }
    }
}
