package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

import java.util.List;

import unnamed.ToastUtils;

/**
 * A bookmark picked from the title's list: the reader opens the book there (keeping the page it
 * leaves to go back to), a video opens in a new player from it, an audiobook plays from it.
 */
public class BookmarkPickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final List<BookmarkNugget> marks;
    private final OmcService service;

    public BookmarkPickListener(Activity activity, List<BookmarkNugget> marks, OmcService service) {
        this.activity = activity;
        this.marks = marks;
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the dialog position, so marks must be in the same order as the dialog's items.
        BookmarkNugget mark = marks.get(which);
        switch (mark.contentType) {
            case eBook: {
                // An eBook mark is only picked inside the reader; any other host activity would
                // fail this cast.
                Activity_EpubReader reader = (Activity_EpubReader) activity;
                Intent intent = new Intent(reader.getIntent());
                // The old place is removed, so the bookmark alone decides where the book opens.
                intent.removeExtra("position");
                intent.removeExtra("spineIndex");
                intent.removeExtra("navPoint");
                // bookmarkId must be set for an eBook mark; intValue needs a value.
                intent.putExtra("bookmarkId", mark.bookmarkId.intValue());
                reader.onNewIntent(intent);
                break;
            }
            case VideoStreaming:
                ToastUtils.openStreaming(activity, service.getMedia(mark.mediaId), mark, service);
                // The current screen closes, since the mark opens in a new player.
                activity.finish();
                break;
            default:
                service.player.playFromMark(mark, true);
                break;
        }
    }
}
