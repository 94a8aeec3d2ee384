package unnamed;

import com.brivavan.mobile.android.epub.EpubBook;
import com.brivavan.mobile.android.epub.EpubResource;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

// How far into a book a bookmark is, with each chapter weighing as much as its file's size.
public final class ProgressCalculator {

    /**
     * Percent (0 to 100) of the book before the bookmark: the chapters before its spine index
     * whole, and its position's share of its own chapter. No book or bookmark gives 0.
     */
    public static float getPercent(EpubBook book, BookmarkNugget bookmark) {
        if (book == null || bookmark == null) return 0f;

        long total = 0;
        float read = 0;
        for (int i = 0; i < book.spine.size(); i++) {
            EpubResource chapter = book.getResourceById(book.spine.get(i));
            // A missing resource weighs 0 but does not stop the count.
            long size = chapter != null ? chapter.size : 0;
            if (i < bookmark.partNumber) {
                read += size;
            } else if (i == bookmark.partNumber) {
                // Example: chapters of 100, 300 and 600 bytes, with partNumber 1 at position 0.5,
                // give read = 100 + 150 = 250 of 1000, which is 25%.
                read += size * bookmark.position;
            }
            total += size;
        }
        // A zero total, from an empty spine or all sizes 0, gives 0 rather than dividing by zero.
        return total > 0 ? read * 100f / total : 0f;
    }
}
