/*
 * Listens for storage mount and unmount broadcasts plus the app's collection, part status,
 * media-ended and sync-ended events. It tells the host its content changed on any of them, without
 * checking which one arrived. It registers itself on the host's context as soon as it is
 * constructed.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BroadcastReceiver_BookshelfChange extends BroadcastReceiver
{
    private ContentHost host;

    public BroadcastReceiver_BookshelfChange(ContentHost host)
    {
        this.host = host;

        IntentFilter sdCardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount broadcasts carry a file URI, so this filter needs the scheme. The app events use a
        // separate filter with no data so they still match.
        sdCardFilter.addDataScheme("file");
        host.getContext().registerReceiver(this, sdCardFilter);

        IntentFilter changeFilter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.CollectionChangeEvent");
        changeFilter.addAction("com.brivavan.mobile.android.mediaconsole.PartStatusChangeEvent");
        changeFilter.addAction("com.brivavan.mobile.android.mediaconsole.MediaEnded");
        changeFilter.addAction("com.brivavan.mobile.android.mediaconsole.OneSyncEnded");
        host.getContext().registerReceiver(this, changeFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.host.onContentChanged();
    }
}
