/*
 * Adds one thing to the shared player base: how the chosen speed reaches the platform player. The
 * constructor passes every argument to PlayerBase unchanged.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.NotificationManager;
import android.os.Build;

import com.brivavan.mobile.android.mediaconsole.framework.PlayerBase;

import unnamed.ErrorLogger;
import unnamed.MediaDatabase;

/**
 * The player with speed control: the platform's playback parameters (Android 6 and later) carry
 * the chosen speed.
 */
public class ModernPlayer extends PlayerBase {

    public ModernPlayer(OmcService service, NotificationManager notificationManager, MediaDatabase nuggetStore) {
        super(service, notificationManager, nuggetStore);
    }

    @Override
    protected void applyPlaybackSpeed() {
        // Below Android 6, or before a media player exists, the call does nothing and the speed is
        // not applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null) {
            try {
                // Starting from the player's current parameters changes only the speed; any
                // failure is logged and not passed to the caller.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(playbackSpeed));
            } catch (Throwable t) {
                ErrorLogger.log(1124, t);
            }
        }
    }
}
