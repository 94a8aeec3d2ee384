package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.ErrorLogger;

/**
 * Deletes the grid's title at the given place, once the user confirmed it. The shelf ignores taps
 * meanwhile; the service's change broadcast reloads the grid.
 */
class NuggetActionThread extends Thread {

    private final Fragment_BookshelfGrid grid;
    private final int position;

    NuggetActionThread(Fragment_BookshelfGrid grid, int position) {
        this.grid = grid;
        this.position = position;
    }

    @Override
    public void run() {
        // The activity is null once the fragment is detached; the deletion still goes on without
        // the busy flag.
        OmcActivity activity = (OmcActivity) grid.getActivity();
        try {
            if (activity != null) {
                // Set before deleting so shelf taps are ignored meanwhile; finally clears it even
                // when the deletion throws.
                activity.isBusy = true;
            }
            grid.service.deleteMedia(grid.displayedItems.get(position).mediaId.intValue(), true);
        } catch (Throwable e) {
            ErrorLogger.log(1090, e);
        } finally {
            if (activity != null) {
                activity.isBusy = false;
            }
        }
    }
}
