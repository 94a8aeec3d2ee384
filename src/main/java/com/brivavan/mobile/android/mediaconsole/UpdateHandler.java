package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Message;

/**
 * The handler of a bookshelf grid or of an audiobook player: hands each message to its screen.
 */
class UpdateHandler extends Handler {

    private Fragment_BookshelfGrid grid;
    private Fragment_AudioPlayer player;

    UpdateHandler(Fragment_BookshelfGrid grid) {
        this.grid = grid;
    }

    UpdateHandler(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void handleMessage(Message message) {
        // Exactly one of the two is set, depending on the constructor used, so a player's handler
        // never reaches the grid.
        if (grid != null) {
            Fragment_BookshelfGrid.handleUpdateMessage(grid, message);
        } else {
            Fragment_AudioPlayer.handleMessage(player, message);
        }
    }
}
