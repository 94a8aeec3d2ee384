/*
 * Turns a place on a seek bar that spans the whole title into a part and an offset within that
 * part. While dragging, only a user's move updates the elapsed-time text. On release, the parts
 * are walked in the order the service returns them, and each part's length is subtracted until the
 * remaining seconds fall inside one part.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.text.format.DateUtils;
import android.widget.SeekBar;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import unnamed.ErrorLogger;

/**
 * The seek bar spans the whole title in seconds: a drag shows the time, and letting go plays the
 * part holding that second from the matching position.
 */
class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {

    private final Fragment_AudioPlayer player;

    SeekChangeListener(Fragment_AudioPlayer player) {
        this.player = player;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Moves set by the progress tick rather than the user leave the text to that tick.
        if (fromUser) {
            player.elapsedTimeText.setText(DateUtils.formatElapsedTime(progress));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        OmcService service = player.service;
        // Without a bound service or a loaded title there is nothing to seek.
        if (service == null || player.media == null) {
            return;
        }
        try {
            int seconds = seekBar.getProgress();
            for (PartNugget part : service.getParts(player.mediaId)) {
                // The part whose number equals the part count takes any leftover seconds. Example:
                // parts of 600 and 900 s, release at 1000. Since 1000 ≥ 600, 600 is subtracted;
                // 400 < 900, so part two at 400 s.
                if (seconds < part.length || part.number == service.getParts(player.mediaId).size()) {
                    PartNugget current = service.getCurrentPart();
                    // When the target is the part already playing, the player seeks there
                    // directly, in milliseconds.
                    if (current != null && current.partId.equals(part.partId)) {
                        service.seekTo(seconds * 1000);
                    } else {
                        // For another part, the offset is saved as the title's Last bookmark
                        // before play is called for the title.
                        BookmarkNugget mark = new BookmarkNugget();
                        mark.mediaId = player.mediaId;
                        mark.partId = part.partId;
                        mark.partNumber = part.number;
                        mark.type = BookmarkType.Last;
                        mark.contentType = player.media.type;
                        mark.position = seconds * 1000f;
                        service.saveBookmark(mark, false, false);
                        service.play(player.mediaId);
                    }
                    return;
                }
                seconds -= part.length;
            }
        } catch (Exception e) {
            ErrorLogger.log(1127, e);
        }
    }
}
