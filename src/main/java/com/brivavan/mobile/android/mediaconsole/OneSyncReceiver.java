package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

import unnamed.BookmarkApi;

/**
 * A sync with the account's servers ended ("OneSyncEnded"). After the sync the reader started on
 * opening a book, the reader opens the book at the last position when the sync brought one from
 * elsewhere; the audio player asks whether to go to the position the sync brought when it is newer
 * than its own.
 */
class OneSyncReceiver extends BroadcastReceiver {
    private final Activity_EpubReader reader;
    private final Fragment_AudioPlayer player;

    OneSyncReceiver(Activity_EpubReader reader) {
        this.reader = reader;
        this.player = null;
    }

    OneSyncReceiver(Fragment_AudioPlayer player) {
        this.reader = null;
        this.player = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (player != null) {
            if (intent.getAction().endsWith("OneSyncEnded") && player.service != null && player.getActivity() != null) {
                player.bookmark = BookmarkApi.showSyncPrompt(player.getActivity(), player.service, Fragment_AudioPlayer.updateHandler,
                        player.playerFrame, player.media, player.service.getLastBookmark(player.mediaId));
            }
            return;
        }
        if (reader.syncBookmark == null || reader.service == null || reader.pager == null) {
            return;
        }
        reader.syncBookmark = null;
        BookmarkNugget last = reader.service.getLastBookmark(reader.mediaId);
        int pages = reader.pager.getPageCount();
        // Another device's position: another chapter, or another page of this one.
        if (last != null && (last.partNumber != reader.spineIndex
                || Math.abs(last.position - reader.pager.getPosition()) * pages >= 1)) {
            Intent open = reader.getIntent();
            open.putExtra("skipSync", true);
            reader.setIntent(open);
            reader.loadBook();
        }
    }
}
