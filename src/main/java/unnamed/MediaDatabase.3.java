package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every public method locks on this instance before touching the shared database and helper
 * fields, so calls through one instance run one at a time.
 */
public final class MediaDatabase {
    private SQLiteDatabase database = null;
    private MediaDatabaseHelper dbHelper = null;
    /**
     * The placeholders are filled in order: websiteUrl twice, nameId four times, then two optional
     * extra clauses that may be empty. The three ? arguments are compared against nameId, so a
     * source needs a non-empty website and a nameId that is neither empty nor matches either
     * excluded pattern.
     */
    private static final String SOURCE_SELECTION_FORMAT = "%s IS NOT NULL and %s != \"\" and %s IS NOT NULL and %s !=? and %s NOT LIKE ? and %s NOT LIKE ? %s %s";
    private static final String SOURCE_SELECTION_DISPLAYONLY = "and %s != 0";
    private static final String SOURCE_ORDERBY = "name COLLATE NOCASE";
    private static final String MEDIA_RECENT_ORDERBY = "recentDate desc";
    /**
     * The case expression puts rows with no expirationDate after all dated rows, because SQLite
     * would otherwise sort nulls first. Ties fall back to the title, ignoring case.
     */
    private static final String MEDIA_EXPIRE_ORDERBY = "case when expirationDate is null then 1 else 0 end,expirationDate,sortTitle COLLATE NOCASE";
    private static final String MEDIA_SORTTITLE_ORDERBY = "sortTitle COLLATE NOCASE";
    private static final String MEDIA_DELETED_ORDERBY = "deletedDate desc";

    public final Integer saveMedia(Media media) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                // Starts at -1 so that "not found" sends the row down the insert branch, and so
                // that a failed insert leaves the children unsaved and -1 returned.
                media.mediaId = -1;
                String[] columns = new String[]{"mediaId"};
                String selection = String.format(Locale.US, "%s=?", "odmId");
                String[] selectionArgs = new String[]{media.odmId};
                // Rows are matched on odmId, not on any id the caller holds, so saving the same
                // odmId twice updates one row instead of adding a second.
                cursor = database.query("media", columns, selection, selectionArgs, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    media.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
                }
                cursor.close();
                ContentValues contentValues = new ContentValues();
                contentValues.put("odmId", media.odmId);
                contentValues.put("title", media.title);
                contentValues.put("subTitle", media.subTitle);
                contentValues.put("series", media.series);
                contentValues.put("publisher", media.publisher);
                contentValues.put("sortTitle", media.sortTitle);
                contentValues.put("description", media.description);
                contentValues.put("acquiredDate", DateFormatter.format(media.acquiredDate));
                // Without a lastPlayedDate the column is left out of the values, so an update
                // keeps the stored value instead of clearing it.
                if (media.lastPlayedDate != null) {
                    contentValues.put("lastPlayedDate", DateFormatter.format(media.lastPlayedDate));
                }
                contentValues.put("deletedDate", DateFormatter.format(media.deletedDate));
                contentValues.put("lastSyncDate", media.lastSyncDate);
                contentValues.put("thumbnailUrl", media.thumbnailUrl);
                contentValues.put("coverUrl", media.coverUrl);
                contentValues.put("imageFileName", media.imageFileName);
                contentValues.put("thumbnailFileName", media.thumbnailFileName);
                contentValues.put("mediaPath", media.mediaPath);
                contentValues.put("partBaseUrl", media.partBaseUrl);
                contentValues.put("contentType", media.contentType.toString());
                contentValues.put("contentFormat", media.contentFormat.toString());
                contentValues.put("crId", media.crId);
                // The update uses the same odmId selection as the lookup, so it rewrites exactly
                // the row that was found.
                if (media.mediaId >= 0) {
                    database.update("media", contentValues, selection, selectionArgs);
                } else {
                    // The second argument names the column set to NULL if the values were empty,
                    // since SQLite rejects an insert with no columns.
                    database.insert("media", "title", contentValues);
                    // read back the id the insert assigned
                    cursor = database.query("media", columns, selection, selectionArgs, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        media.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
                    }
                }
                // The creators, parts, rights and details are keyed by mediaId, so they are only
                // written once the row id is known.
                if (media.mediaId >= 0) {
                    this.saveCreators(media.mediaId, media.creators);
                    this.saveParts(media);
                    this.saveRights((MediaNugget) media);
                    this.saveMediaDetails(media);
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return media.mediaId;
        }
    }

    public final List<MediaNugget> listMediaByType(ContentType contentType) {
        synchronized (this) {
            ArrayList<MediaNugget> arrayList = new ArrayList<MediaNugget>();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                // Matching uses contentType.name() while saveMedia stores contentType.toString(),
                // so the two only agree while toString is not overridden.
                cursor = this.queryMedia(String.format(Locale.US, "%s = ? and %s is null", "contentType", "deletedDate"), new String[]{contentType.name()}, MEDIA_RECENT_ORDERBY);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MediaNugget mediaNugget = this.readMedia(cursor);
                        // Expired titles and titles with no parts are dropped here rather than in
                        // SQL, so the list can be shorter than the rows read.
                        if (!mediaNugget.isExpired() && mediaNugget.partCount > 0) {
                            arrayList.add(mediaNugget);
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception exception) {
                // on a read error the media read so far are returned
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return arrayList;
        }
    }

    public final List<MediaNugget> listMediaSorted(String string, boolean bl) throws Exception {
        synchronized (this) {
            Cursor cursor;
            String string2;
            // The string is dereferenced here, so a null sort order throws before the later null
            // check is reached. Only an empty string can reach the deleted-date ordering.
            if (string.equals(SortOrder.Recent.name())) {
                string2 = MEDIA_RECENT_ORDERBY;
            } else if (string.equals(SortOrder.Expiration.name())) {
                string2 = MEDIA_EXPIRE_ORDERBY;
            } else if (bl && (string == null || string.length() == 0)) {
                string2 = MEDIA_DELETED_ORDERBY;
            } else {
                string2 = MEDIA_SORTTITLE_ORDERBY;
            }
            ArrayList<MediaNugget> arrayList = new ArrayList<MediaNugget>();
            cursor = null;
            try {
                this.openWritableDatabase();
                // With bl set, only soft-deleted rows are listed; otherwise only live rows. Unlike
                // listMediaByType, expired and partless titles are kept.
                cursor = this.queryMedia(String.format(Locale.US, "%s %s", "deletedDate", bl ? "IS NOT NULL" : "IS NULL"), null, string2);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MediaNugget mediaNugget = this.readMedia(cursor);
                        arrayList.add(mediaNugget);
                    } while (cursor.moveToNext());
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return arrayList;
        }
    }

    public final List<SourceNugget> listSources(boolean bl) throws Exception {
        synchronized (this) {
            Cursor cursor;
            ArrayList<SourceNugget> arrayList = new ArrayList<SourceNugget>();
            cursor = null;
            try {
                this.openWritableDatabase();
                String string2;
                if (bl) {
                    // With bl set, sources whose display flag is 0 are left out. Otherwise the
                    // slot is empty and adds no condition.
                    string2 = String.format(Locale.US, SOURCE_SELECTION_DISPLAYONLY, "display");
                } else {
                    string2 = "";
                }
                // The arguments fill the three ?s in order: nameId != "", NOT LIKE "overdrive",
                // NOT LIKE "crpreview". With no wildcards, the NOT LIKE checks only exclude those
                // exact names, ignoring ASCII case.
                cursor = this.querySource(String.format(Locale.US, SOURCE_SELECTION_FORMAT, "websiteUrl", "websiteUrl", "nameId", "nameId", "nameId", "nameId", string2, ""), new String[]{"", "overdrive", "crpreview"}, SOURCE_ORDERBY);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        arrayList.add(MediaDatabase.readSource(cursor));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return arrayList;
        }
    }

    public final void close() {
        synchronized (this) {
            try {
                dbHelper.close();
            }
            catch (Throwable throwable) {
                // Close failures are logged and swallowed, so closing never throws to the caller.
                ErrorLogger.log(1103, throwable);
            }
            return;
        }
    }

    public final void deleteMarker(int n) {
        synchronized (this) {
            try {
                this.openWritableDatabase();
                String selection = String.format(Locale.US, "%s=? and %s=?", "partId", "type");
                // Only the media-marker bookmark of the given part is removed. Other bookmark
                // types on that part are kept. Errors are logged, not thrown.
                int ordinal = BookmarkType.MediaMarker.ordinal();
                database.delete("bookmark", selection, new String[]{String.valueOf(n), String.valueOf(ordinal)});
            }
            catch (Exception exception) {
                ErrorLogger.log(1084, exception);
            }
            return;
        }
    }

    public final void saveBookmark(BookmarkNugget bookmarkNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                float f;
                // A missing creation date is filled in on the caller's object too, so the caller
                // sees the stored date.
                if (bookmarkNugget.createdDate == null) {
                    bookmarkNugget.createdDate = new Date();
                }
                float f2 = f = bookmarkNugget.position;
                // eBook positions are stored scaled by 10000
                if (bookmarkNugget.contentType != null && bookmarkNugget.contentType.equals(ContentType.eBook)) {
                    // For example, a position of 0.12345 is stored as 1235.0. Other content types
                    // keep the raw float. A null contentType is treated as non-eBook.
                    f2 = Math.round(f * 10000.0f);
                }
                this.openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("mediaId", bookmarkNugget.mediaId);
                contentValues.put("partId", bookmarkNugget.partId);
                contentValues.put("partNumber", bookmarkNugget.partNumber);
                contentValues.put("position", Float.valueOf(f2));
                contentValues.put("name", bookmarkNugget.name);
                // The type is stored by enum ordinal, so reordering BookmarkType would change the
                // meaning of existing rows and of deleteMarker's match.
                contentValues.put("type", Integer.valueOf(bookmarkNugget.type.ordinal()));
                contentValues.put("createdDate", DateFormatter.format(bookmarkNugget.createdDate));
                contentValues.put("oneId", bookmarkNugget.oneId);
                contentValues.put("isSynced", Integer.valueOf(bookmarkNugget.synced ? 1 : 0));
                contentValues.put("isDeleted", Integer.valueOf(bookmarkNugget.deleted ? 1 : 0));
                contentValues.put("version", Integer.valueOf(bookmarkNugget.versioned ? 1 : 0));
                // An id of -1 means "not yet stored". A null bookmarkId throws here. The insert
                // does not write the new id back to the object.
                if (bookmarkNugget.bookmarkId.intValue() != -1) {
                    database.update("bookmark", contentValues, String.format(Locale.US, "%s=?", "bookmarkId"), new String[]{bookmarkNugget.bookmarkId.toString()});
                } else {
                    database.insert("bookmark", "name", contentValues);
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return;
        }
    }

    public final void saveBookshelf(BookshelfNugget bookshelfNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                // A missing checkout date is set to now on the caller's object before saving.
                if (bookshelfNugget.checkoutDate == null) {
                    bookshelfNugget.checkoutDate = new Date();
                }
                this.openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("titleId", bookshelfNugget.titleId);
                contentValues.put("cardId", bookshelfNugget.cardId);
                contentValues.put("crId", bookshelfNugget.crId);
                contentValues.put("sourceId", bookshelfNugget.sourceId);
                contentValues.put("title", bookshelfNugget.title);
                contentValues.put("checkoutDate", DateFormatter.format(bookshelfNugget.checkoutDate));
                contentValues.put("expirationDate", DateFormatter.format(bookshelfNugget.expirationDate));
                contentValues.put("creatorName", bookshelfNugget.creatorName);
                contentValues.put("isFormatLocked", Integer.valueOf(bookshelfNugget.formatLocked ? 1 : 0));
                contentValues.put("isReturnable", Integer.valueOf(bookshelfNugget.returnable ? 1 : 0));
                // contentType and contentFormat are stored by name() here but by toString() in
                // saveMedia. A null value for either throws.
                contentValues.put("contentType", bookshelfNugget.contentType.name());
                contentValues.put("contentFormat", bookshelfNugget.contentFormat.name());
                contentValues.put("coverUrl", bookshelfNugget.coverUrl);
                // An id of -1 inserts a new row, and any other id updates that row. A null id
                // throws, and the new id is not read back after an insert.
                if (bookshelfNugget.id.intValue() != -1) {
                    database.update("bookshelf", contentValues, String.format(Locale.US, "%s=?", "id"), new String[]{bookshelfNugget.id.toString()});
                } else {
                    database.insert("bookshelf", "title", contentValues);
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
        }
    }

}
