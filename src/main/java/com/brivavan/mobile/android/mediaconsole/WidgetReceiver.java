/*
 * Dispatches each widget broadcast to the held OmcService by the ending of its action. A refresh
 * request is answered by broadcasting the current media id, part number, position and playing flag
 * through ToastUtils. Any exception is logged under code 1067 instead of escaping the receiver.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;

import unnamed.ErrorLogger;
import unnamed.ToastUtils;

/**
 * Carries out the home-screen widget's buttons (pause, skip back, bookmark) and answers its
 * refresh request with the current player state.
 */
class WidgetReceiver extends BroadcastReceiver {

    private final OmcService service;

    WidgetReceiver(OmcService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Matching on the suffix accepts the action under any prefix. An action that matches
            // none of the four endings is ignored.
            if (action.endsWith("OmcWidgetPauseEvent")) {
                service.pausePlayback();
            } else if (action.endsWith("OmcWidgetSkipBackEvent")) {
                service.rewind();
            } else if (action.endsWith("OmcWidgetBookmarkEvent")) {
                // The bookmark is stored with the User type's name as its type.
                service.addBookmark(BookmarkType.User.name());
            } else if (action.endsWith("OmcWidgetAutoRefreshEvent")) {
                ToastUtils.broadcastPlayerState(context, service.getCurrentMediaId(), service.getCurrentPartNumber(),
                        service.getCurrentPosition(), Boolean.valueOf(service.isPlaying()));
            }
        } catch (Exception e) {
            ErrorLogger.log(1067, e);
        }
    }
}
