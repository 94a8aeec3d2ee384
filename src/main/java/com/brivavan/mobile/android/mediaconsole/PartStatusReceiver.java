/*
 * A broadcast receiver tied to one reader; each download-state broadcast is checked against that
 * reader's media id.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;

/**
 * The open book's file is no longer downloaded (deleted or removed): the reader closes.
 */
class PartStatusReceiver extends BroadcastReceiver {
    private final Activity_EpubReader reader;

    PartStatusReceiver(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra("state");
        // Only a broadcast for this reader's title, carrying a state other than Downloaded, closes
        // it. A missing mediaId reads as -1 and a missing state as null, so neither closes it.
        if (intent.getIntExtra("mediaId", -1) == reader.mediaId && state != null
                && !state.equals(DownloadState.Downloaded.name())) {
            reader.finish();
        }
    }
}
