package com.brivavan.mobile.android.mediaconsole;

import android.app.NotificationManager;

import com.brivavan.mobile.android.mediaconsole.framework.PlayerBase;

import unnamed.MediaDatabase;

/**
 * The plain player for devices without playback parameters: it always plays at normal speed.
 */
public class LegacyPlayer extends PlayerBase {

    public LegacyPlayer(OmcService service, NotificationManager notificationManager, MediaDatabase nuggetStore) {
        super(service, notificationManager, nuggetStore);
        // Fixed at 1.0; the empty overrides below keep any requested speed from changing it.
        playbackSpeed = 1.0F;
    }

    @Override
    protected void applyPlaybackSpeed() {
    }

    @Override
    public void setPlaybackSpeed(float speed) {
    }
}
