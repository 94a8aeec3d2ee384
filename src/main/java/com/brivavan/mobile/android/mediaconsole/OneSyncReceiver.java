package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import unnamed.BookmarkApi;

/**
 * A sync with the account's servers ended ("OneSyncEnded"). The reader (after the sync it started
 * on opening a book) and the audio player ask whether to go to the position the sync brought when
 * it is newer than their own.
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
            // Only the "OneSyncEnded" action is acted on; the activity check skips a player that
            // is detached from its screen.
            if (intent.getAction().endsWith("OneSyncEnded") && player.service != null && player.getActivity() != null) {
                // The prompt's result becomes the player's bookmark.
                player.bookmark = BookmarkApi.showSyncPrompt(player.getActivity(), player.service, Fragment_AudioPlayer.updateHandler,
                        player.playerFrame, player.media, player.service.getLastBookmark(player.mediaId));
            }
            // A receiver built for the player never reaches the reader branch below, where reader
            // is null.
            return;
        }
        // The sync the reader started on opening the book: a newer position from another device
        // is offered in the reader's prompt panel (its answer comes to the reader's handler).
        if (intent.getAction().endsWith("OneSyncEnded") && reader.syncBookmark != null && reader.service != null) {
            BookmarkApi.showSyncPrompt(reader, reader.service, Activity_EpubReader.handler, reader.overlayContainer,
                    reader.media, reader.syncBookmark);
            // Cleared so the prompt comes once, for the sync started on opening; later sync ends
            // do nothing.
            reader.syncBookmark = null;
        }
    }
}
