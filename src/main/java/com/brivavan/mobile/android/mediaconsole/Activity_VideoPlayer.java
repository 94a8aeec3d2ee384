package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.WindowCompat;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.ServiceBinder;

/**
 * The video screen: hosts Fragment_VideoPlayer and opens in it the title named by the "mediaId"
 * extra, from the "bookmark" extra when there is one, once OmcService is bound.
 */
public class Activity_VideoPlayer extends OmcActivity implements ServiceConnection {
    private Fragment_VideoPlayer videoFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar comes and goes over the video, which keeps the whole screen.
        supportRequestWindowFeature(WindowCompat.FEATURE_ACTION_BAR_OVERLAY);
        // A recreated screen gets its player back from the fragment manager.
        videoFragment = (Fragment_VideoPlayer) getFragmentManager().findFragmentById(android.R.id.content);
        if (videoFragment == null) {
            videoFragment = new Fragment_VideoPlayer();
            getFragmentManager().beginTransaction().add(android.R.id.content, videoFragment).commit();
        }
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, OmcService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        OmcService service = ((OmcBinder) binder).getService();
        // An intent without "mediaId" asks for -1; media may then be null.
        MediaNugget media = service.getMedia(getIntent().getIntExtra("mediaId", -1));
        if (media != null) {
            setTitle(media.title);
        }
        // Called even when media is null; only the title waits for a found media.
        videoFragment.open(media, getIntent().getParcelableExtra("bookmark"), service, true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onDestroy() {
        // Paired with the bindService in onCreate.
        ServiceBinder.unbind(this, this);
        super.onDestroy();
    }
}
