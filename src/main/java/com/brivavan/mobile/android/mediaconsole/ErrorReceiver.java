package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.OmcDialogs;

/**
 * The service's errors ("OfsError") and messages ("OmcServiceMessage") while the web page is
 * shown: an import that was running has ended, and the message is shown.
 */
class ErrorReceiver extends BroadcastReceiver {
    private final Fragment_Webview fragment;

    ErrorReceiver(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        CollectionReceiver.showPage(fragment);
        String message = intent.getStringExtra("message");
        if (message != null && message.length() > 0 && fragment.activity != null && !fragment.activity.isFinishing())
            fragment.activity.dialogManager.show(OmcDialogs.showPlainMessage(fragment.activity, message));
    }
}
