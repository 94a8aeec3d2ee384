package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

/**
 * What BroadcastReceiver_BookshelfChange registers with and tells of each change: the bookshelf's
 * loader.
 */
interface ContentHost {
    Context getContext();

    /**
     * Called for each bookshelf change heard.
     */
    void onContentChanged();
}
