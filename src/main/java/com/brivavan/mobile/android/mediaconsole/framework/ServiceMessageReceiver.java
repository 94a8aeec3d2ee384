package com.brivavan.mobile.android.mediaconsole.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.OmcDialogs;
import unnamed.ToastUtils;

/**
 * The service's errors ("OfsError") and messages ("OmcServiceMessage") for the screen in front: an
 * error or an important message in a dialog, any other message in a toast.
 */
class ServiceMessageReceiver extends BroadcastReceiver {
    private final OmcActivity activity;

    ServiceMessageReceiver(OmcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        // An empty message shows nothing. A screen that is closing gets no dialog or toast.
        if (message == null || message.length() == 0 || activity.isFinishing()) {
            return;
        }
        // A broadcast without "important" counts as important and gets a dialog, not a toast.
        if (intent.getBooleanExtra("important", true)) {
            activity.dialogManager.show(OmcDialogs.showPlainMessage(activity, message));
        } else {
            ToastUtils.showToast(activity, message, Boolean.FALSE);
        }
    }
}
