/*
 * Keeps the activity, bookmark list, service and the open list dialog; a long press swaps that
 * dialog for the rename dialog of the pressed bookmark.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

import java.util.List;

/**
 * A long press in the bookmark list: the list closes and the bookmark's name is offered for editing.
 */
public class BookmarkRenameListener implements AdapterView.OnItemLongClickListener {
    private final Activity activity;
    private final List<BookmarkNugget> marks;
    private final OmcService service;
    private final Dialog dialog;

    public BookmarkRenameListener(Activity activity, List<BookmarkNugget> marks, OmcService service, Dialog dialog) {
        this.activity = activity;
        this.marks = marks;
        this.service = service;
        this.dialog = dialog;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The list dialog is dismissed before the edit dialog opens, so the two never show
        // together.
        dialog.dismiss();
        // position indexes marks directly, so marks must stay in the same order as the rows of the
        // list.
        OmcDialogs.showBookmarkEdit(activity, marks.get(position), service);
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
