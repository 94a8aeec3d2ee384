package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The library setup's connection to OmcService: the setup page loads once the service is there
 * (unless the page is already open).
 */
class ThunderServiceConnection implements ServiceConnection {
    private final Fragment_SetupOverDriveThunder fragment;

    ThunderServiceConnection(Fragment_SetupOverDriveThunder fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        fragment.service = ((OmcBinder) binder).getService();
        // A web view with no URL has loaded nothing yet; one already showing a page is left alone,
        // so a reconnect does not restart the setup.
        if (fragment.webView != null && fragment.webView.getUrl() == null)
            fragment.loadSetupUrl();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fragment.service = null;
    }
}
