/*
 * Rebuilds the bookshelf from the account's checkouts in the background. doInBackground fetches
 * the checkouts JSON, turns each entry into a BookshelfNugget and saves the list through the
 * service. Any Throwable is returned rather than thrown. onPostExecute runs on the UI thread and
 * shows a failure message unless the activity is finishing. When no one is signed in, nothing is
 * fetched or saved and no message appears.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DialogManager;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Puts the signed-in account's library checkouts on the bookshelf: the account server lists them
 * and they replace the stored shelf, which reloads the grid (it shows those not on the device).
 * Takes the service, the activity and its dialog manager; a failure is shown in a dialog.
 */
public class LibrarySyncTask extends AsyncTask<Object, Void, Throwable> {
    private Activity activity;
    private DialogManager dialogManager;

    @Override
    protected Throwable doInBackground(Object... params) {
        // Params must be the service, the activity and the dialog manager, in that order. The last
        // two are kept in fields for onPostExecute.
        OmcService service = (OmcService) params[0];
        activity = (Activity) params[1];
        dialogManager = (DialogManager) params[2];
        if (!OmcApplication.getInstance().isSignedIn()) {
            return null;
        }
        try {
            BookmarkApi api = new BookmarkApi(activity, service);
            JSONObject json = api.fetchJson(UrlBuilder.ACCOUNT_STATUS + "/checkouts");
            // A null answer or one with no "checkouts" array gives an empty list, which is still
            // saved and so empties the shelf.
            JSONArray checkouts = json != null ? json.optJSONArray("checkouts") : null;
            List<SourceNugget> sources = service.getSources(false);
            List<BookshelfNugget> items = new ArrayList<BookshelfNugget>();
            for (int i = 0; checkouts != null && i < checkouts.length(); i++) {
                JSONObject checkout = checkouts.getJSONObject(i);
                BookshelfNugget item = new BookshelfNugget();
                // The card id is the entry's index in the answer: 0, 1, 2 and so on.
                item.cardId = i;
                // getString throws for a missing id, titleId or title. That fails the whole sync
                // before saveBookshelf, so the stored shelf stays unchanged.
                item.crId = checkout.getString("id");
                item.titleId = checkout.getString("titleId");
                item.title = checkout.getString("title");
                String type = checkout.optString("type");
                // A missing type reads as "" and, like any unknown value such as "magazine", maps
                // to UnsupportedType.
                item.type = type.equals("audiobook") ? ContentType.Audiobook : type.equals("ebook") ? ContentType.eBook
                        : type.equals("video") ? ContentType.VideoStreaming : ContentType.UnsupportedType;
                String format = checkout.optString("format");
                item.format = format.equals("mp3-audiobook") ? ContentFormat.MP3 : format.equals("streaming-video") ? ContentFormat.MP4
                        : format.equals("open-epub") ? ContentFormat.OpenEPUB : format.equals("protected-epub") ? ContentFormat.AdobeEPUB
                        : ContentFormat.UnsupportedFormat;
                item.creatorName = checkout.optString("creator");
                item.coverUrl = checkout.optString("cover");
                item.libKey = checkout.optString("library");
                // The library key is matched to a source's nameId regardless of case. With no
                // match sourceId is not set; if several match, the last one wins.
                for (SourceNugget source : sources != null ? sources : new ArrayList<SourceNugget>()) {
                    if (source.nameId.equalsIgnoreCase(item.libKey)) {
                        item.sourceId = source.sourceId;
                    }
                }
                item.checkoutDate = DateParser.tryParse(checkout.optString("checkedOut"));
                item.expirationDate = DateParser.tryParse(checkout.optString("expires"));
                item.formatLocked = checkout.optBoolean("downloaded");
                item.returnable = true;
                items.add(item);
            }
            service.saveBookshelf(items);
            return null;
        } catch (Throwable t) {
            // Logged under 1089 and returned, so onPostExecute shows the failure.
            ErrorLogger.log(1089, t);
            return t;
        }
    }

    @Override
    protected void onPostExecute(Throwable error) {
        // Skipped for a finishing activity, so no dialog is shown over a closing screen.
        if (error != null && !activity.isFinishing()) {
            dialogManager.show(OmcDialogs.showPlainMessage(activity, activity.getString(R.string.checkouts_failed)));
        }
    }
}
