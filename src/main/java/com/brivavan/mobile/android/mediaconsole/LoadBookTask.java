package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.epub.EpubContentItem;

import unnamed.PrefetchTask;

/**
 * Opens the reader's chapter: once fetched it is laid out and shown. Without one (the service
 * has told the user why) the loading indicator goes.
 */
class LoadBookTask extends PrefetchTask {

    LoadBookTask(Activity_EpubReader reader) {
        super(reader);
    }

    @Override
    protected void onPostExecute(EpubContentItem item) {
        // Set even when null, so no chapter stays current after a failed fetch.
        reader.currentItem = item;
        if (item != null) {
            // The spine index comes from the fetched item before the pages are laid out.
            reader.spineIndex = item.spineIndex;
            reader.relayoutPages();
        } else {
            reader.resetIndicator();
        }
    }
}
