/*
 * Keeps the setup fragment's service field in step with the binding: set when the binder arrives
 * and cleared when the connection drops, so readers of fragment.service must allow for null.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The account setup's connection to OmcService.
 */
class SetupServiceConnection implements ServiceConnection {
    private final Fragment_SetupOverDrive fragment;

    SetupServiceConnection(Fragment_SetupOverDrive fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast requires the bound service to hand back an OmcBinder; any other binder throws
        // ClassCastException here.
        fragment.service = ((OmcBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        fragment.service = null;
    }
}
