package com.brivavan.mobile.android.mediaconsole;

import android.text.format.DateUtils;

/**
 * The audio player's progress tick: elapsed and remaining time of the whole title, the seek or
 * timeline bar, the play/pause icon and the player's status text; then schedules the next tick.
 */
class ProgressUpdater implements Runnable {

    private final Fragment_AudioPlayer player;

    ProgressUpdater(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
        OmcService service = player.service;
        if (service == null || player.getActivity() == null) {
            // The tick reschedules itself even without a service or screen, so updates resume once
            // they return.
            player.scheduleProgressUpdate();
            return;
        }
        try {
            player.updateTitle();
            // Zero or less counts as unknown, and the service is asked again on each tick until it
            // gives a length.
            if (player.duration <= 0) {
                player.duration = service.getCurrentMediaPlayTime();
            }
            boolean playing = service.isPlaying();
            // Before any part is loaded, the saved start position is shown instead.
            player.position = service.getCurrentPart() != null ? service.getMediaPosition() : player.startPosition;
            player.seekBar.setMax(player.duration);
            player.progressBar.setMax(player.duration);
            player.progressBar.setProgress(player.position);
            // While the user drags, the bar follows the finger rather than playback.
            if (!player.seekBar.isPressed()) {
                player.seekBar.setProgress(player.position);
            }
            player.elapsedTimeText.setText(DateUtils.formatElapsedTime(player.position));
            // Clamped at zero: with duration 100 and position 105 it shows -00:00, not a negative
            // time.
            player.remainingTimeText.setText("-" + DateUtils.formatElapsedTime(Math.max(0, player.duration - player.position)));
            player.timeView.setText(service.getPlayerStatusText());
            player.playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        } catch (Exception e) {
            // the next tick tries again
        }
        player.scheduleProgressUpdate();
    }
}
