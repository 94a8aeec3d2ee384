/*
 * Loads the bookshelf list off the main thread. It merges the device titles, in the saved sort
 * order, with the shelf checkouts whose titleId matches no device title's odmId. The result is
 * cached in items and handed over again on restart without reloading, unless a content change is
 * pending. The BroadcastReceiver_BookshelfChange created on first start reports changes. onReset
 * drops both that receiver and the cache.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;

/**
 * Loads the bookshelf: the titles on the device in the chosen sort order, then the library
 * checkouts that are not on the device yet. While started it listens for changes to the titles
 * (BroadcastReceiver_BookshelfChange) and loads again on each.
 */
class BookshelfLoader extends AsyncTaskLoader<List<MediaNugget>> implements ContentHost {

    private final OmcService service;
    private List<MediaNugget> items = null;
    private BroadcastReceiver_BookshelfChange receiver = null;

    BookshelfLoader(Context context, OmcService service) {
        super(context);
        this.service = service;
    }

    @Override
    public List<MediaNugget> loadInBackground() {
        // Copied into a new list so that appending checkouts never changes the list the service
        // returned.
        List<MediaNugget> list = new ArrayList<MediaNugget>(service.searchMedia(AppSettings.getCollectionSortType(getContext()).name(), false));
        List<String> onDevice = new ArrayList<String>();
        for (MediaNugget media : list) {
            onDevice.add(media.odmId);
        }
        for (BookshelfNugget checkout : service.getBookshelf()) {
            // A linear contains on a list, so the merge costs device titles times checkouts. A
            // checkout whose titleId equals an on-device odmId is left out.
            if (!onDevice.contains(checkout.titleId)) {
                list.add(checkout);
            }
        }
        return list;
    }

    @Override
    public void deliverResult(List<MediaNugget> data) {
        // Cached even while stopped, so the next onStartLoading can deliver it without loading
        // again.
        items = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (receiver == null) {
            receiver = new BroadcastReceiver_BookshelfChange(this);
        }
        // takeContentChanged also clears the change flag raised while the loader was stopped, so
        // one change causes exactly one reload.
        if (takeContentChanged() || items == null) {
            forceLoad();
        } else {
            deliverResult(items);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cached list.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        items = null;
        if (receiver != null) {
            getContext().unregisterReceiver(receiver);
            // Cleared so that the next start creates a fresh receiver.
            receiver = null;
        }
    }
}
