/*
 * Stores the fetched title on the fragment and fills its views; on failure it turns off the
 * activity's progress indicator, shows a long toast and finishes the activity.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.widget.Toast;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives the title asked for by Fragment_LibraryTitleDetails.loadTitle. A title that can't be
 * fetched closes the screen with a message.
 */
final class DetailCallbackImpl implements Callback<MediaItem> {

    private final Fragment_LibraryTitleDetails fragment;

    DetailCallbackImpl(Fragment_LibraryTitleDetails fragment) {
        this.fragment = fragment;
    }

    @Override
    public void success(MediaItem mediaItem, Response response) {
        fragment.mediaItem = mediaItem;
        fragment.populateViews();
    }

    @Override
    public void failure(RetrofitError error) {
        Activity activity = fragment.getActivity();
        // The indeterminate progress in the title bar is switched off before the screen closes.
        activity.setProgressBarIndeterminateVisibility(false);
        Toast.makeText(activity, R.string.title_details_unavailable, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
