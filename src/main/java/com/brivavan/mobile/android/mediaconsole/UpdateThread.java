package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the grid's items from the loaded ones by the filter spinner's choice (-1 for all, else a
 * content type's ordinal), numbers them by their place in the grid and has the grid redrawn.
 */
class UpdateThread extends Thread {

    private final Fragment_BookshelfGrid grid;

    UpdateThread(Fragment_BookshelfGrid grid) {
        this.grid = grid;
    }

    @Override
    public void run() {
        int filter = grid.selectedSpinnerId;
        List<MediaNugget> items = new ArrayList<MediaNugget>();
        for (MediaNugget media : grid.loadedItems) {
            if (filter == -1 || media.type.ordinal() == filter) {
                // Numbered by place among the kept items: keeping the 2nd and 5th loaded items
                // numbers them 0 and 1.
                media.position = items.size();
                items.add(media);
            }
        }
        grid.displayedItems = items;
        Activity activity = grid.getActivity();
        // A fragment no longer attached keeps the new list but is not redrawn.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Fragment_BookshelfGrid.refreshGrid(grid);
                }
            });
        }
    }
}
