package com.brivavan.mobile.android.mediaconsole;

import android.content.ClipData;
import android.content.ClipboardManager;

import unnamed.ToastUtils;

/**
 * The clipboard changed while the web page is shown: an address put there (the Copy action) is
 * confirmed.
 */
class ClipChangeListener implements ClipboardManager.OnPrimaryClipChangedListener {
    private final Fragment_Webview fragment;

    ClipChangeListener(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipData clip = fragment.clipboard.getPrimaryClip();
        // Only a clip whose first item holds a URI is confirmed, not plain text; nothing is shown
        // once the fragment has no activity.
        if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getUri() != null && fragment.getActivity() != null)
            ToastUtils.showToast(fragment.getActivity(), fragment.getString(R.string.webview_copied), Boolean.FALSE);
    }
}
