package com.brivavan.mobile.android.mediaconsole;

import android.os.Handler;
import android.os.Message;

/**
 * Hands the video player's messages (ticks, controls, dialogs) to its fragment.
 */
class PlaybackHandler extends Handler {
    private final Fragment_VideoPlayer fragment;

    /**
     * Built without a looper, so it takes the constructing thread's looper, which must exist.
     */
    PlaybackHandler(Fragment_VideoPlayer fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message message) {
        fragment.handlePlaybackMessage(message);
    }
}
