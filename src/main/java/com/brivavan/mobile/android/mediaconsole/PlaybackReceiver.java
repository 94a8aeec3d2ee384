package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The service's player prepared a part, played or paused, reached the end of the title, or
 * changed the volume boost: the audio player refreshes its title, controls and progress.
 */
class PlaybackReceiver extends BroadcastReceiver {

    private final Fragment_AudioPlayer player;

    PlaybackReceiver(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive after the service unbinds or the screen detaches are ignored.
        if (player.service == null || player.getActivity() == null) {
            return;
        }
        if (intent.getAction().endsWith("MediaPrepared")) {
            // Duration is read again only when a part is prepared; other actions keep the cached
            // value.
            player.duration = player.service.getCurrentMediaPlayTime();
        }
        player.updateControls();
        player.getActivity().invalidateOptionsMenu();
        player.scheduleProgressUpdate();
    }
}
