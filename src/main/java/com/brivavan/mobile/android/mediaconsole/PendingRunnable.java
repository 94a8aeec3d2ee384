package com.brivavan.mobile.android.mediaconsole;

/**
 * The widget's pending update, run on whatever thread posts it.
 */
class PendingRunnable implements Runnable {

    private final OmcAppWidgetProviderLarge widget;

    PendingRunnable(OmcAppWidgetProviderLarge widget) {
        this.widget = widget;
    }

    @Override
    public void run() {
        // run(), not start(): the update runs on the posting thread, and no new thread is made.
        new WidgetUpdateThread(widget).run();
    }
}
