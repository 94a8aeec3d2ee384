package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's errors ("OfsError") and messages ("OmcServiceMessage") while the web page is
 * shown: an import that was running has ended (the screen, an OmcActivity, shows the message).
 */
class ErrorReceiver extends BroadcastReceiver {
    private final Fragment_Webview fragment;

    ErrorReceiver(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Either broadcast means the import is over, so the page replaces the overlay; the message
        // is left to the activity.
        CollectionReceiver.showPage(fragment);
    }
}
