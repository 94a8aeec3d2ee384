package unnamed;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Lookups for licenses, descriptions, titles, bookmarks, parts and expired media, plus a few
// single-value queries. Every lookup closes its cursor, also when it fails.
public final class MediaDatabase {

    private SQLiteDatabase database = null;

    /**
     * Each method locks on this instance while it opens the shared database and reads from it, so
     * lookups on one MediaDatabase never run at the same time.
     */
    public final boolean hasMediaPath(String mediaPath) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                String locPath = mediaPath;
                if (!mediaPath.endsWith("/")) {
                    locPath = mediaPath + "/";
                }
                // The trailing slash keeps "/a/b" from matching "/a/bc/", and the % on both sides
                // makes this a substring match anywhere in mediaPath, so one stored row under the
                // directory is enough.
                cursor = queryMedia(String.format(Locale.US, "%s LIKE ?", new Object[]{"mediaPath"}), new String[]{"%" + locPath.toString() + "%"}, null);
                if (cursor != null) {
                    // True when at least one row matched. Without a cursor the result is false.
                    boolean rc = cursor.moveToFirst();
                    closeQuietly(cursor);
                    return rc;
                }
                boolean rc2 = false;
                closeQuietly(cursor);
                return rc2;
            } catch (Throwable th) {
                // The cursor is closed before the exception is rethrown, so a failed query does
                // not leave it open.
                closeQuietly(cursor);
                throw th;
            }
        }
    }

    public final String getDescription(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // An unknown mediaId gives an empty string, not null.
                String description = "";
                cursor = queryMedia(String.format(Locale.US, "%s=?", new Object[]{"mediaId"}), new String[]{mediaId.toString()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    description = cursor.getString(cursor.getColumnIndex("description"));
                }
                closeQuietly(cursor);
                return description;
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
    }

    public final List<BookmarkNugget> getSyncedBookmarks() throws Exception {
        List<BookmarkNugget> syncedBookmarks;
        synchronized (this) {
            syncedBookmarks = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // This selects rows whose isSynced column is 0 and whose type is User or Last,
                // ordered by bookmarkId. Types are stored as enum ordinals, so reordering
                // BookmarkType changes which rows match.
                Cursor queryBookmarks = queryBookmarks(String.format(Locale.US, "%s=? AND (%s=? OR %s=?)", new Object[]{"isSynced", "type", "type"}), new String[]{"0", String.valueOf(BookmarkType.User.ordinal()), String.valueOf(BookmarkType.Last.ordinal())}, String.format(Locale.US, "%s", new Object[]{"bookmarkId"}));
                if (queryBookmarks != null) {
                    // The cursor is assigned only after the null check. A failure inside
                    // readBookmark then reaches the catch with the cursor set, so it is still
                    // closed.
                    cursor = queryBookmarks;
                    if (queryBookmarks.moveToFirst()) {
                        while (true) {
                            syncedBookmarks.add(readBookmark(cursor));
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                }
                closeQuietly(queryBookmarks);
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
        return syncedBookmarks;
    }

    public final Integer getMaxBookmarkPosition() throws Exception {
        Integer maxPos;
        synchronized (this) {
            Cursor maxPosQueryCursor = null;
            try {
                openWritableDatabase();
                // 0 is returned when the query yields no row.
                maxPos = 0;
                // The aggregate comes from a fixed query in OmcDatabaseHelper, and its value is in
                // column 0.
                maxPosQueryCursor = database.rawQuery(OmcDatabaseHelper.bookmarkCountQuery, null);
                if (maxPosQueryCursor != null && maxPosQueryCursor.moveToFirst()) {
                    maxPos = Integer.valueOf(maxPosQueryCursor.getInt(0));
                }
                closeQuietly(maxPosQueryCursor);
            } catch (Throwable th) {
                closeQuietly(maxPosQueryCursor);
                throw th;
            }
        }
        return maxPos;
    }

    public final Integer getMediaIdForPart(Integer partId) throws Exception {
        synchronized (this) {
            Cursor partsQueryCursor = null;
            try {
                openWritableDatabase();
                // -1 means the part has no row. Callers must check for it before using the value
                // as a media id.
                Integer mediaId = -1;
                partsQueryCursor = queryParts(String.format(Locale.US, "%s=?", new Object[]{"partId"}), new String[]{partId.toString()}, null);
                if (partsQueryCursor != null && partsQueryCursor.moveToFirst()) {
                    mediaId = Integer.valueOf(partsQueryCursor.getInt(partsQueryCursor.getColumnIndex("mediaId")));
                }
                closeQuietly(partsQueryCursor);
                return mediaId;
            } catch (Throwable th) {
                closeQuietly(partsQueryCursor);
                throw th;
            }
        }
    }

    public final List<Integer> getPartIds() throws Exception {
        List<Integer> partIds;
        synchronized (this) {
            partIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // Every downloads row adds one id, with no filter or ordering, so a part listed
                // twice appears twice.
                Cursor queryDownloads = queryDownloads(null, null, null);
                if (queryDownloads != null) {
                    cursor = queryDownloads;
                    if (queryDownloads.moveToFirst()) {
                        while (true) {
                            partIds.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("partId"))));
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                }
                closeQuietly(queryDownloads);
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
        return partIds;
    }

    public final List<BookmarkNugget> getMediaBookmarks(Integer mediaId) throws Exception {
        List<BookmarkNugget> mediaBookmarks;
        synchronized (this) {
            mediaBookmarks = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // Only MediaMarker bookmarks of this media are returned, in bookmarkId order. The
                // list is empty when there are none.
                Cursor queryBookmarks = queryBookmarks(String.format(Locale.US, "%s=? and %s=?", new Object[]{"mediaId", "type"}), new String[]{mediaId.toString(), String.valueOf(BookmarkType.MediaMarker.ordinal())}, "bookmarkId");
                if (queryBookmarks != null) {
                    cursor = queryBookmarks;
                    if (queryBookmarks.moveToFirst()) {
                        while (true) {
                            mediaBookmarks.add(readBookmark(cursor));
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                }
                closeQuietly(queryBookmarks);
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
        return mediaBookmarks;
    }

    public final String getLicense(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                String rights = "";
                cursor = queryRights(String.format(Locale.US, "%s=?", new Object[]{"mediaId"}), new String[]{mediaId.toString()});
                if (cursor != null && cursor.moveToFirst()) {
                    String license = cursor.getString(cursor.getColumnIndex("license"));
                    // The stored license is decrypted with the ODM id of the same media. When no
                    // rights row exists, the result is an empty string and nothing is decrypted.
                    rights = RightsHelper.decryptLicense(getOdmId(mediaId), license);
                }
                closeQuietly(cursor);
                return rights;
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
    }

    public final String getTitle(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // An unknown mediaId gives an empty string, not null.
                String title = "";
                cursor = queryMedia(String.format(Locale.US, "%s=?", new Object[]{"mediaId"}), new String[]{mediaId.toString()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex("title"));
                }
                closeQuietly(cursor);
                return title;
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
    }

    public final List<Integer> getExpiredMediaIds() throws Exception {
        List<Integer> expiredMediaIds;
        synchronized (this) {
            expiredMediaIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                Object[] objArr = {"deletedDate", "expirationDate"};
                // The current time is passed as a string, so "<" compares text. This only orders
                // correctly if expirationDate is stored in the same format that
                // SyncUtils.convertDateToNewGMT produces.
                String[] strArr = {SyncUtils.convertDateToNewGMT(new Date())};
                // This selects rows that are not deleted and whose expiration is already past.
                // Rows with a null expirationDate never satisfy "<" and are left out.
                Cursor queryMedia = queryMedia(String.format(Locale.US, "%s IS NULL and %s<?", objArr), strArr, null);
                if (queryMedia != null) {
                    cursor = queryMedia;
                    if (queryMedia.moveToFirst()) {
                        while (true) {
                            // Column 0 is read by position, so the id must stay the first column
                            // that queryMedia returns.
                            expiredMediaIds.add(Integer.valueOf(cursor.getInt(0)));
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        }
                    }
                }
                closeQuietly(queryMedia);
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
        return expiredMediaIds;
    }

    public final Integer getMaxPartNumber() throws Exception {
        Integer maxPart;
        synchronized (this) {
            Cursor maxPartQueryCursor = null;
            try {
                openWritableDatabase();
                // 0 is returned when the query yields no row, as in getMaxBookmarkPosition.
                maxPart = 0;
                maxPartQueryCursor = database.rawQuery(OmcDatabaseHelper.mediaCountQuery, null);
                if (maxPartQueryCursor != null && maxPartQueryCursor.moveToFirst()) {
                    maxPart = Integer.valueOf(maxPartQueryCursor.getInt(0));
                }
                closeQuietly(maxPartQueryCursor);
            } catch (Throwable th) {
                closeQuietly(maxPartQueryCursor);
                throw th;
            }
        }
        return maxPart;
    }
}
