package com.brivavan.mobile.android.mediaconsole;

import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.BookmarkApi;
import unnamed.ErrorLogger;
import unnamed.UrlBuilder;

/**
 * Removes a library checkout from the shelf: the account gives it back (when it can be returned),
 * then the stored shelf keeps the others, which reloads the grid.
 */
class BookshelfActionThread extends Thread {

    private final Fragment_BookshelfGrid grid;
    private final BookshelfNugget item;
    private final OmcActivity activity;

    BookshelfActionThread(Fragment_BookshelfGrid grid, BookshelfNugget item, OmcActivity activity) {
        this.grid = grid;
        this.item = item;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Busy for the whole run; finally clears it on every outcome.
        activity.isBusy = true;
        try {
            OmcService service = grid.service;
            if (item.returnable) {
                BookmarkApi api = new BookmarkApi(activity, service);
                // Only a returnable checkout is given back, by sending an empty JSON object to its
                // checkout address.
                api.sendJson(UrlBuilder.ACCOUNT_STATUS + "/checkouts/" + item.crId, new JSONObject());
            }
            List<BookshelfNugget> rest = new ArrayList<BookshelfNugget>();
            for (BookshelfNugget other : service.getBookshelf()) {
                // Compared with equals, so the ids are matched by value.
                if (!other.id.equals(item.id)) {
                    // saved anew: saveBookshelf clears the table before it saves the list
                    other.id = -1;
                    rest.add(other);
                }
            }
            // A failed return throws before this, so the item then stays on the shelf.
            service.saveBookshelf(rest);
        } catch (Throwable e) {
            // Every failure, errors included, is only logged.
            ErrorLogger.log(1092, e);
        } finally {
            activity.isBusy = false;
        }
    }
}
