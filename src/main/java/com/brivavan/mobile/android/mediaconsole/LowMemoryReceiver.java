package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Memory runs low: the reader lets go of the next chapter it fetched ahead; it is fetched again
 * near the end of the chapter, or loaded when the page turns into it.
 */
class LowMemoryReceiver extends BroadcastReceiver {
    private final Activity_EpubReader reader;

    LowMemoryReceiver(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Dropping the reference is enough here; the chapter is fetched again near the end, or
        // loaded on the page turn.
        reader.nextItem = null;
    }
}
