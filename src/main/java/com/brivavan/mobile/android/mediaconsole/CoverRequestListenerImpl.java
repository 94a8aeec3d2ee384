package com.brivavan.mobile.android.mediaconsole;

import unnamed.CoverRequestListener;

/**
 * Tells the title details activity that the cover is shown, or that the placeholder stands in
 * for a cover that could not be loaded.
 */
final class CoverRequestListenerImpl implements CoverRequestListener {

    private final Fragment_LibraryTitleDetails fragment;

    CoverRequestListenerImpl(Fragment_LibraryTitleDetails fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess() {
        ((Activity_Library_TitleDetails) fragment.getActivity()).onCoverReady(fragment.coverImage);
    }

    @Override
    public void onError() {
        // The placeholder is set first, so the activity still receives a drawn image and goes on
        // as if a cover had loaded.
        fragment.coverImage.setImageResource(R.drawable.ic_omc_placeholder_book);
        ((Activity_Library_TitleDetails) fragment.getActivity()).onCoverReady(fragment.coverImage);
    }
}
