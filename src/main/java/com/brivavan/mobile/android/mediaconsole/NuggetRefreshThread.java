package com.brivavan.mobile.android.mediaconsole;

import unnamed.ErrorLogger;

/**
 * Refreshes the grid's title at the given place: its bookmarks are synced with the account now.
 */
class NuggetRefreshThread extends Thread {

    private final Fragment_BookshelfGrid grid;
    private final int position;

    NuggetRefreshThread(Fragment_BookshelfGrid grid, int position) {
        this.grid = grid;
        this.position = position;
    }

    @Override
    public void run() {
        try {
            // A position outside the list throws here and is only logged; the user sees nothing.
            grid.service.scheduleUpdate(grid.displayedItems.get(position), 88734675, true);
        } catch (Throwable e) {
            ErrorLogger.log(1091, e);
        }
    }
}
