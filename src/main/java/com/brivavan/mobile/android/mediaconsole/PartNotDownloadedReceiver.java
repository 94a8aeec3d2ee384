package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import unnamed.ToastUtils;

/**
 * The player reached a part that is not downloaded: the user is told which one.
 */
class PartNotDownloadedReceiver extends BroadcastReceiver {

    private final Fragment_AudioPlayer player;

    PartNotDownloadedReceiver(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception, such as a null service once the player is gone, is dropped without
        // logging.
        try {
            // A missing "partId" extra gives -1; whatever getPart returns for it goes on to the
            // toast.
            PartNugget part = player.service.getPart(intent.getIntExtra("partId", -1));
            ToastUtils.showPartNotDownloaded(player.getActivity(), part);
        } catch (Exception e) {
            // the player is gone
        }
    }
}
