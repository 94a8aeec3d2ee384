package com.brivavan.mobile.android.mediaconsole;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * An entry picked from the reader's table of contents: the reader opens the book there, keeping
 * the page it leaves to go back to.
 */
class ContentsPickListener implements DialogInterface.OnClickListener {
    private final Activity_EpubReader reader;

    ContentsPickListener(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // position and spineIndex are removed, so the nav point alone decides where the book
        // opens.
        Intent intent = new Intent(reader.getIntent());
        intent.removeExtra("position");
        intent.removeExtra("spineIndex");
        // which is the position in getNavPoints' list, so the dialog must list the same points in
        // the same order.
        intent.putExtra("navPoint", reader.service.getNavPoints(reader.mediaId).get(which));
        reader.onNewIntent(intent);
    }
}
