package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The bookshelf changed: the audio player reloads its title, which closes the player when the
 * title is no longer playable.
 */
class CollectionChangeReceiver extends BroadcastReceiver {

    private final Fragment_AudioPlayer player;

    CollectionChangeReceiver(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every bookshelf change, whichever title changed.
        player.refreshMedia();
    }
}
