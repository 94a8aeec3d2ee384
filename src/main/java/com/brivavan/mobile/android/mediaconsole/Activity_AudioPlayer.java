/*
 * Adds the player fragment to the content area unless one already exists there, then binds
 * OmcService, creating it if needed. Once connected, it looks up the title by the "mediaId" extra,
 * shows its title as the screen title, and hands it with the service to the fragment. The binding
 * is released in onDestroy.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.ServiceBinder;

/**
 * The audiobook player screen: hosts Fragment_AudioPlayer and plays in it the title named by the
 * "mediaId" extra once OmcService is bound.
 */
public class Activity_AudioPlayer extends OmcActivity implements ServiceConnection {
    private Fragment_AudioPlayer playerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated screen gets its player back from the fragment manager.
        playerFragment = (Fragment_AudioPlayer) getFragmentManager().findFragmentById(android.R.id.content);
        if (playerFragment == null) {
            playerFragment = new Fragment_AudioPlayer();
            getFragmentManager().beginTransaction().add(android.R.id.content, playerFragment).commit();
        }
        bindService(new Intent(this, OmcService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        OmcService service = ((OmcBinder) binder).getService();
        // The extra defaults to -1 when missing.
        MediaNugget media = service.getMedia(getIntent().getIntExtra("mediaId", -1));
        if (media != null) {
            setTitle(media.title);
        }
        // Runs even when media is null, so the fragment then receives null.
        playerFragment.attachMedia(media, service, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the activity finishes its own teardown.
        ServiceBinder.unbind(this, this);
        super.onDestroy();
    }
}
