/*
 * Keeps the text field, bookmark and service it is given; on click it copies the field's current
 * text into the bookmark and saves it through the service with both flags true.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

/**
 * The bookmark dialog's OK: the bookmark is saved under the new name and synced.
 */
public class BookmarkEditListener implements DialogInterface.OnClickListener {
    private final EditText edit;
    private final BookmarkNugget bookmark;
    private final OmcService service;

    public BookmarkEditListener(EditText edit, BookmarkNugget bookmark, OmcService service) {
        this.edit = edit;
        this.bookmark = bookmark;
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The caller's BookmarkNugget is changed in place. An empty field is stored as an empty
        // name, because nothing checks the text.
        bookmark.name = edit.getText().toString();
        service.saveBookmark(bookmark, true, true);
    }
}
