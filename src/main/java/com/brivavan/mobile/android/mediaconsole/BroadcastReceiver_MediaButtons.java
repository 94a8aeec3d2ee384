/*
 * Turns media-button key events into service starts. A system media-button intent is forwarded
 * only while AppSettings.isEnabled() is true, but the app's own MediaButtonEvent action is always
 * forwarded. The KeyEvent, plus a notification flag when the incoming intent has one, is copied
 * into an intent for OmcService.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import unnamed.AppSettings;
import unnamed.ErrorLogger;

public class BroadcastReceiver_MediaButtons extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String action = intent.getAction();

            if ((action.equals(Intent.ACTION_MEDIA_BUTTON) && AppSettings.isEnabled()) || action.equals("com.brivavan.mobile.android.mediaconsole.MediaButtonEvent"))
            {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (keyEvent != null)
                {
                    // Stops lower-priority receivers from also handling the button. Aborting
                    // applies only to ordered broadcasts, hence the check.
                    if (this.isOrderedBroadcast())
                        this.abortBroadcast();

                    Intent serviceIntent = new Intent(context, OmcService.class);
                    serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);

                    if (intent.hasExtra("notification"))
                        serviceIntent.putExtra("notification", true);

                    context.startService(serviceIntent);
                }
            }
        }
        catch (Exception e)
        {
            // Any exception, such as a null action, is logged under 1087, and the broadcast is
            // otherwise ignored.
            ErrorLogger.log(1087, e);
        }
    }
}
