package unnamed;

import android.os.AsyncTask;

import com.brivavan.mobile.android.epub.EpubContentItem;
import com.brivavan.mobile.android.mediaconsole.Activity_EpubReader;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

/**
 * Fetches a chapter for the reader off the main thread: (reader) the chapter at the reader's
 * navPoint or spine index, (reader, bookmark) the chapter at a bookmark, and with a third
 * argument true it also formats it for the reader's current page layout.
 */
public class PrefetchTask extends AsyncTask<Object, Void, EpubContentItem> {
    protected final Activity_EpubReader reader;

    public PrefetchTask(Activity_EpubReader reader) {
        this.reader = reader;
    }

    @Override
    protected EpubContentItem doInBackground(Object... params) {
        // The reader is taken from params[0], so callers must pass it as the first argument.
        Activity_EpubReader reader = (Activity_EpubReader) params[0];
        // Any second argument selects the bookmark path and must be a BookmarkNugget.
        EpubContentItem item = params.length > 1
                ? reader.service.getContentItemForBookmark((BookmarkNugget) params[1])
                : reader.service.getContentItem(reader.mediaId, reader.navPoint, reader.spineIndex);

        // Only Boolean.TRUE as the third argument formats the chapter; a null item or any other
        // value returns it unformatted.
        if (item != null && params.length > 2 && Boolean.TRUE.equals(params[2])) {
            item.content = EpubFormatter.format(reader, item.content, reader.columnWidth, reader.pageHeight,
                    reader.pageMarginX, reader.publisherStyles, reader.theme, reader.columnCount);
        }
        return item;
    }
}
