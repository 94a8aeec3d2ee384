/*
 * Keeps the grid's handler, the shelf item and its position, and sends them together when the user
 * confirms.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;

/**
 * The bookshelf's remove confirm: tells the grid (8880002) to take the checkout off the shelf.
 */
public class BookshelfRemoveListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final BookshelfNugget item;
    private final int index;

    public BookshelfRemoveListener(Handler handler, BookshelfNugget item, int index) {
        this.handler = handler;
        this.item = item;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Without a handler, confirming does nothing.
        if (handler != null) {
            // what is 8880002, arg1 carries the position, arg2 is unused (0), and obj carries the
            // nugget itself.
            Message.obtain(handler, 8880002, index, 0, item).sendToTarget();
        }
    }
}
