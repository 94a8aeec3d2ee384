package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The bookshelf's link to OmcService: once bound, the grid loads (or reloads) its titles and the
 * library checkouts are synced.
 */
class BookshelfServiceConnection implements ServiceConnection {

    private final Fragment_BookshelfGrid grid;

    BookshelfServiceConnection(Fragment_BookshelfGrid grid) {
        this.grid = grid;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        grid.service = ((OmcBinder) binder).getService();
        // An existing loader is rebuilt rather than replaced; a new one starts only while the grid
        // is resumed.
        if (grid.loader != null) {
            grid.setNeedsRebuild(true);
        } else if (grid.isResumed()) {
            // Dimmed until the first load arrives.
            grid.gridView.setAlpha(0.5f);
            grid.loader = (BookshelfLoader) grid.getLoaderManager().initLoader(0, null, grid);
        }
        // The sync runs on every connection, whether or not loading started.
        Fragment_BookshelfGrid.startLibrarySync(grid);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        grid.service = null;
    }
}
