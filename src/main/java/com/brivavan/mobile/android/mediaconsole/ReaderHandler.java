package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * The EPUB reader's handler: page, overlay and reading-setting messages from the pager and the
 * option lists, dispatched by Activity_EpubReader.handleReaderMessage.
 */
class ReaderHandler extends Handler {
    /**
     * Weak, so pending messages do not keep a finished reader alive; messages that come after it
     * is collected are dropped.
     */
    private final WeakReference<Activity_EpubReader> reader;

    ReaderHandler(Activity_EpubReader reader) {
        super(Looper.getMainLooper());
        this.reader = new WeakReference<Activity_EpubReader>(reader);
    }

    @Override
    public void handleMessage(Message message) {
        Activity_EpubReader activity = reader.get();
        if (activity != null) {
            Activity_EpubReader.handleReaderMessage(activity, message);
        }
    }
}
