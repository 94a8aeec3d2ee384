package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The bookshelf changed ("CollectionChangeEvent"): an import is done, so the page shows again
 * without the "Importing" overlay.
 */
class CollectionReceiver extends BroadcastReceiver {
    private final Fragment_Webview fragment;

    CollectionReceiver(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showPage(fragment);
    }

    // Ends the "Importing" overlay; the overlay text then tells only whether the device is offline.
    static void showPage(Fragment_Webview fragment) {
        // Before the view exists or after the fragment leaves its activity there is nothing to
        // show, so any caller may call this.
        if (fragment.rootView == null || fragment.getActivity() == null) {
            return;
        }
        fragment.loadingView.setVisibility(View.GONE);
        // Not every layout has a header.
        if (fragment.headerView != null)
            fragment.headerView.setVisibility(View.VISIBLE);
        Fragment_Webview.updateConnectionStatus(fragment);
    }
}
