package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.ErrorLogger;

/**
 * Hands media key events to the video screen, or to OmcService (with whether the key came from
 * the notification), whichever built it.
 */
class MediaButtonReceiver extends BroadcastReceiver {
    private Fragment_VideoPlayer fragment;
    private OmcService service;

    MediaButtonReceiver(Fragment_VideoPlayer fragment) {
        this.fragment = fragment;
    }

    MediaButtonReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        try {
            // Only one of fragment and service is set, by whichever constructor built this
            // receiver; the fragment is used when present.
            if (fragment != null) {
                fragment.handleMediaButton(event);
            } else {
                // Only the presence of the "notification" extra counts; its value is never read.
                OmcService.dispatchMediaKey(service, event, intent.hasExtra("notification"));
            }
        } catch (Exception e) {
            ErrorLogger.log(1067, e);
        }
    }
}
