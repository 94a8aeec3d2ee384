package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.epub.EpubContentItem;

import unnamed.PrefetchTask;

/**
 * Fetches and formats the chapter after the reader's, for the turn off its last page. Where
 * chapters are preloaded, the spare pager lays it out at once.
 */
class PrefetchNextTask extends PrefetchTask {

    PrefetchNextTask(Activity_EpubReader reader) {
        super(reader);
    }

    @Override
    protected void onPostExecute(EpubContentItem item) {
        // A failed fetch or a torn-down reader leaves nextItem as it was.
        if (item == null || reader.nextPager == null) return;
        reader.nextItem = item;
        if (reader.preloadNext) {
            // Laid out at spineIndex + 1: with chapter 4 open, chapter 5 is prepared.
            reader.nextPager.loadContent(item, reader.media, null, null, reader.spineIndex + 1, reader.startPage,
                    reader.pageWidth, reader.pageHeight, reader.pageMarginX, 0, reader.theme);
        }
    }
}
