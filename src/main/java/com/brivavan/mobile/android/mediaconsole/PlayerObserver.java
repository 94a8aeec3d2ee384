package com.brivavan.mobile.android.mediaconsole;

import java.util.Observable;
import java.util.Observer;

/**
 * Follows the video player's notifications: a loaded item fills the caption menu, playing starts
 * the position tick, the end of an item goes on to the next part, and an error is shown.
 */
class PlayerObserver implements Observer {
    private final Fragment_VideoPlayer fragment;

    PlayerObserver(Fragment_VideoPlayer fragment) {
        this.fragment = fragment;
    }

    @Override
    public void update(Observable observable, Object notification) {
        // The cast holds only while this observer is added to that player type; any other
        // Observable throws ClassCastException.
        com.ooyala.android.ao player = (com.ooyala.android.ao) observable;
        if ("currentItemChanged".equals(notification)) {
            fragment.updateLanguageMenu();
        } else if ("stateChanged".equals(notification)) {
            PlaybackHandler handler = Fragment_VideoPlayer.playbackHandler;
            // With no handler set, no tick is queued.
            if (player.r() && handler != null) {
                // Any pending tick is removed before one is queued, so repeated state changes
                // leave a single tick waiting.
                handler.removeMessages(412434);
                handler.sendEmptyMessageDelayed(412434, fragment.tickDelayMs);
            }
        } else if ("playCompleted".equals(notification)) {
            fragment.nextPart();
        } else if ("error".equals(notification)) {
            fragment.showPlaybackError(player.d());
        }
    }
}
