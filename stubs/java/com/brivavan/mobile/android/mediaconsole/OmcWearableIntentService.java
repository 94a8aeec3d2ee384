// Stand-in for the wearable companion link: the watch app and its data layer are not part of
// this project, so each event the service sends to the wearable is handed to the log instead.
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.util.Log;

import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.Media;

public class OmcWearableIntentService {

    private static final String TAG = "OmcWearable";

    public static void notifyMediaChanged(Context context, Media media, String status) {
        Log.i(TAG, String.format("media changed: %s (%s)", media != null ? media.title : null, status));
    }

    public static void notifyMediaRemoved(Context context, Media media) {
        Log.i(TAG, String.format("media removed: %s", media != null ? media.title : null));
    }

    public static void notifyPlayerState(Context context, int mediaId, boolean playing, boolean boosted, float speed) {
        Log.i(TAG, String.format("player: media %d playing %b boosted %b speed %.2f", mediaId, playing, boosted, speed));
    }

    public static void notifyProgress(Context context, int mediaId, ContentType type, float progress) {
        Log.i(TAG, String.format("progress: media %d (%s) %.1f%%", mediaId, type, progress));
    }
}
