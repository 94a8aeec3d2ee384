/*
 * Routes the audio player's control clicks by view id to the bound service or to the player
 * fragment. Clicks that arrive while there is no service are ignored. After each click the player
 * schedules a progress update, and any exception is logged instead of reaching the view. The speed
 * button steps through a fixed list, and the sleep timer button opens a dialog for picking
 * minutes.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.ErrorLogger;
import unnamed.OmcDialogs;

/**
 * The audio player's buttons: play/pause, back and forward 15 s, next chapter, volume boost,
 * playback speed, sleep timer, add bookmark and the title's bookmarks, each handed to the service.
 */
class ControlClickListener implements View.OnClickListener {

    /**
     * Must stay in ascending order, because the speed search takes the first entry above the
     * current speed.
     */
    private static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f, 2f};

    private final Fragment_AudioPlayer player;

    ControlClickListener(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onClick(View view) {
        OmcService service = player.service;
        // With no bound service there is nothing to control, so the click does nothing.
        if (service == null) {
            return;
        }
        try {
            int id = view.getId();
            if (id == R.id.button_play) {
                if (service.isPlaying()) {
                    service.pausePlayback();
                } else {
                    player.startPlayback(true);
                }
            } else if (id == R.id.button_rewind) {
                service.rewind();
            } else if (id == R.id.button_fastforward) {
                service.fastForward();
            } else if (id == R.id.button_next) {
                service.skipToNext();
            } else if (id == R.id.button_boostVolume) {
                player.toggleVolumeBoost();
                player.updateControls();
            } else if (id == R.id.button_addbookmark) {
                service.addBookmark(BookmarkType.User.name());
            } else if (id == R.id.button_bookmarks) {
                ((OmcActivity) player.getActivity()).dialogManager.show(OmcDialogs.showBookmarkList(player.getActivity(), player.mediaId, service));
            } else if (id == R.id.button_speed) {
                // the next faster speed, after the fastest the slowest
                float speed = SPEEDS[0];
                // For example, at 1.25 the first entry above 1.26 is 1.5. At 2.0 no entry is above
                // 2.01, so the default 0.75 is kept and the cycle wraps. The 0.01 margin keeps a
                // speed stored slightly above its listed value from matching itself.
                for (float next : SPEEDS) {
                    if (next > service.getPlaybackSpeed() + 0.01f) {
                        speed = next;
                        break;
                    }
                }
                service.setPlaybackSpeed(speed);
                player.updateControls();
            } else if (id == R.id.button_sleepTimer) {
                showSleepTimer(service);
            }
            // Runs after every branch, including an id that matched none of them.
            player.scheduleProgressUpdate();
        } catch (Exception e) {
            // Caught here so that a failing service call ends in a log entry instead of escaping
            // from the click handler.
            ErrorLogger.log(1126, e);
        }
    }

    /**
     * Minutes picked with a NumberSelector; "Cancel" turns a running timer off.
     */
    private void showSleepTimer(final OmcService service) {
        final NumberSelector selector = new NumberSelector(player.getActivity(), null);
        int minutes = service.getSleepTimerMinutes();
        // When no timer is running (0 or less), the picker opens at 15 minutes.
        selector.setValue(minutes > 0 ? minutes : 15);
        new AlertDialog.Builder(player.getActivity())
                .setTitle(R.string.sleep_timer)
                .setView(selector)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        service.setSleepTimer(selector.readValue());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 turns the timer off, whether or not one is running.
                        service.setSleepTimer(-1);
                    }
                })
                .show();
    }
}
