package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The account changed while a book is open: the reader opens the book again, which closes it
 * when the title is no longer available to this account.
 */
class AuthChangeReceiver extends BroadcastReceiver {
    private final Activity_EpubReader reader;

    AuthChangeReceiver(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Before the service is bound the book cannot be loaded, so a change then is ignored.
        if (reader.service != null) reader.loadBook();
    }
}
