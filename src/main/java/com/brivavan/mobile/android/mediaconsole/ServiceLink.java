package com.brivavan.mobile.android.mediaconsole;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection of a screen to OmcService: the web page fragment keeps the service and shows its
 * page (or that the device is offline); the reader keeps it and opens its book.
 */
class ServiceLink implements ServiceConnection {
    private Activity_EpubReader reader;
    private Fragment_Webview fragment;

    ServiceLink(Activity_EpubReader reader) {
        this.reader = reader;
    }

    ServiceLink(Fragment_Webview fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast works only for the local OmcBinder; getService also marks an activity active,
        // so the service keeps running while this screen is bound.
        OmcService service = ((OmcBinder) binder).getService();
        if (fragment != null) {
            fragment.service = service;
            Fragment_Webview.updateConnectionStatus(fragment);
        } else {
            reader.service = service;
            reader.loadBook();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the reference is cleared; after a disconnect, users of the service must check it
        // for null.
        if (fragment != null) {
            fragment.service = null;
        } else {
            reader.service = null;
        }
    }
}
