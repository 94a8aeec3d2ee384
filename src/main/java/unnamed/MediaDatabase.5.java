package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Bookmark, part and media queries over the local media database.
public final class MediaDatabase {

    private SQLiteDatabase database;

    /**
     * The lock on the instance makes the whole set of parts save as one step relative to other
     * calls on this object.
     */
    public final void savePartsFromInfo(Media media) throws Exception {
        synchronized (this) {
            for (PartNugget part : media.parts) {
                // Each part is stamped with the owning mediaId before saving so it is stored under
                // that media.
                part.mediaId = media.mediaId;
                savePart(part);
            }
        }
    }

    public final void updateLastPlayedDate(MediaNugget media) throws Exception {
        synchronized (this) {
            updateMediaField(media.mediaId, "lastPlayedDate", DateParser.formatDate(media.lastPlayedDate));
        }
    }

    public final void updateLastSyncTime(Integer mediaId, String lastSyncDate) throws Exception {
        synchronized (this) {
            updateMediaField(mediaId, "lastSyncDate", lastSyncDate);
        }
    }

    public final int countBookmarksAfter(BookmarkNugget bookmark) throws Exception {
        synchronized (this) {
            int count = 0;
            Cursor cursor = null;
            try {
                // A null bookmark yields 0 without opening the database.
                if (bookmark != null) {
                    openWritableDatabase();
                    // partNumber >= the bookmark's part keeps same-part rows, which the loop below
                    // then filters by position.
                    cursor = queryBookmarks(String.format(Locale.US, "%s=? and %s>=? and %s=?", "mediaId", "partNumber", "type"),
                            new String[]{
                                    bookmark.mediaId.toString(),
                                    bookmark.partNumber.toString(),
                                    String.valueOf(BookmarkType.MediaMarker.ordinal()),
                            }, "bookmarkId");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            int position = cursor.getInt(cursor.getColumnIndex("position"));
                            int partNumber = cursor.getInt(cursor.getColumnIndex("partNumber"));

                            if (bookmark != null) {
                                // Counts only markers strictly after the given one: a later part,
                                // or the same part with a greater position. A marker at the same
                                // position is not counted.
                                if ((bookmark.partNumber.intValue() < partNumber) ||
                                        (bookmark.partNumber.intValue() == partNumber && bookmark.position < position)) {
                                    count++;
                                }
                            } else {
                                count++;
                            }
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception exception) {
                throw exception;
            } finally {
                closeQuietly(cursor);
            }
            return count;
        }
    }

    public final int sumPartLengths(Integer mediaId, Integer partNumber) {
        Cursor cursor;
        synchronized (this) {
            int sum = 0;
            cursor = null;
            // Any failure here is swallowed and reported as a sum of 0.
            try {
                openWritableDatabase();
                // Sums lengths of parts numbered up to and including partNumber; for parts of
                // length 100, 200 and 300, partNumber 2 gives 300.
                cursor = database.rawQuery(String.format("SELECT SUM(%s) FROM %s WHERE %s = %s and %s <= %s ORDER BY %s", "length", "part", "mediaId", mediaId.toString(), "number", partNumber.toString(), "number"), null);
                if (cursor != null && cursor.moveToFirst()) {
                    sum = cursor.getInt(0);
                }
            } catch (Exception ignored) {
            } finally {
                closeQuietly(cursor);
            }
            return sum;
        }
    }

    public final BookmarkNugget getFurthestBookmark(Integer mediaId) throws Exception {
        BookmarkNugget bookmark;
        synchronized (this) {
            bookmark = getBookmark(mediaId, BookmarkType.Furthest);
        }
        return bookmark;
    }

    public final Integer getUserBookmarkCount(int mediaId) throws Exception {
        Cursor cursor;
        synchronized (this) {
            Integer count = 0;
            cursor = null;
            try {
                openWritableDatabase();
                // Counts every User bookmark for the media, with no isDeleted filter.
                cursor = queryBookmarks(String.format(Locale.US, "%s=? and %s=?", "mediaId", "type"),
                        new String[]{
                                String.valueOf(mediaId),
                                String.valueOf(BookmarkType.User.ordinal())
                        }, null);
                if (cursor != null) {
                    count = cursor.getCount();
                }
            } finally {
                closeQuietly(cursor);
            }
            return count;
        }
    }

    public final List<Integer> getBookmarkIds(Integer mediaId, BookmarkType type) throws Exception {
        Cursor cursor;
        synchronized (this) {
            List<Integer> ids = new ArrayList<>();
            cursor = null;
            try {
                openWritableDatabase();
                // A non-positive mediaId skips the query and returns an empty list.
                if (mediaId > 0) {
                    cursor = queryBookmarks(String.format(Locale.US, "%s=? AND %s=?", "mediaId", "type"),
                            new String[]{
                                    mediaId.toString(),
                                    String.valueOf(type.ordinal())
                            }, "createdDate DESC");
                    // Rows arrive newest first, so index 0 is the newest bookmark of this type; a
                    // single match leaves an empty list.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            ids.add(cursor.getInt(cursor.getColumnIndex("bookmarkId")));
                        } while (cursor.moveToNext());
                        // Leave out the newest bookmark
                        ids.remove(0);
                    }
                }
            } catch (Exception exception) {
                throw exception;
            } finally {
                closeQuietly(cursor);
            }
            return ids;
        }
    }

    public final List<MediaNugget> searchMediaByTitle(String title) {
        Cursor cursor;
        synchronized (this) {
            List<MediaNugget> mediaList = new ArrayList<>();
            cursor = null;
            // On error the list built so far, possibly empty, is returned instead of an exception.
            try {
                openWritableDatabase();
                // The title is wrapped in % so it matches anywhere in the stored title; any % or _
                // in the input also act as wildcards.
                cursor = queryMedia(String.format(Locale.US, "%s LIKE ?", "title"), new String[]{"%" + title + "%"}, "title COLLATE NOCASE");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            mediaList.add(readMedia(cursor));
                        } while (cursor.moveToNext());
                    }
                }
            } catch (Exception exception) {
                // ignored
            } finally {
                closeQuietly(cursor);
            }
            return mediaList;
        }
    }

    public final void clearBookshelf() {
        synchronized (this) {
            try {
                openWritableDatabase();
                database.delete("bookshelf", null, null);
            } catch (Exception exception) {
                ErrorLogger.logError(11080, exception);
            }
        }
    }

    public final void setMediaDeleted(Integer mediaId, boolean delete) {
        synchronized (this) {
            // Downloads are removed in both branches before the media record is touched.
            deleteDownloads(mediaId);
            // true keeps the rows and only stamps deletedDate; false removes the media and its
            // part, creator, rights and bookmark rows.
            if (delete) {
                try {
                    updateMediaField(mediaId, "deletedDate", DateParser.formatDate(new Date()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    openWritableDatabase();
                    String whereClause = String.format(Locale.US, "%s=?", "mediaId");
                    String[] whereArgs = new String[]{mediaId.toString()};
                    database.delete("media", whereClause, whereArgs);
                    database.delete("part", whereClause, whereArgs);
                    database.delete("creator", whereClause, whereArgs);
                    database.delete("rights", whereClause, whereArgs);
                    deleteBookmarks(mediaId);
                } catch (Exception exception) {
                    ErrorLogger.logError(1085, exception);
                }
            }
        }
    }

    public final BookmarkNugget getLastBookmark(Integer mediaId) throws Exception {
        BookmarkNugget bookmark;
        synchronized (this) {
            bookmark = getBookmark(mediaId, BookmarkType.Last);
        }
        return bookmark;
    }

    public final PartNugget getPreviousDownloadedPart(int partId) throws Exception {
        PartNugget resultPart;
        Cursor cursor;
        synchronized (this) {
            resultPart = null;
            cursor = null;
            try {
                // A negative partId returns null without touching the database.
                if (partId >= 0) {
                    PartNugget currentPart = getPart(Integer.valueOf(partId));
                    openWritableDatabase();
                    // Only earlier parts of the same media that have a stored fullPath are
                    // candidates.
                    cursor = queryParts(String.format(Locale.US, "%s=? and %s<? and %s is not null", "mediaId", "number", "fullPath"),
                            new String[]{
                                    currentPart.mediaId.toString(),
                                    currentPart.number.toString()
                            }, "number DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        resultPart = readPart(cursor);
                    }
                    // Walk back to the nearest earlier part that is already downloaded
                    if (resultPart != null) {
                        // Rows run from the highest earlier part number downward. If no earlier
                        // part is Downloaded, the walk ends on the lowest-numbered earlier part
                        // with a fullPath, whatever its state, and that part is returned.
                        while (resultPart.downloadState != DownloadState.Downloaded && cursor.moveToNext()) {
                            resultPart = readPart(cursor);
                        }
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
            return resultPart;
        }
    }

    /**
     * Unlike the other methods this one does not lock on the instance.
     */
    public final DownloadState getDownloadStatus(Integer mediaId, String filePath) {
        boolean hasParts = false;
        DownloadState state = DownloadState.NotDownloaded;
        // A failed part lookup is treated as no parts rather than an error.
        try {
            hasParts = hasPart(mediaId);
        } catch (Exception ignored) {
        }
        boolean fileExists = false;
        // Only a non-empty path containing a dot is checked on disk; any other path counts as no
        // file.
        if (filePath != null && filePath.length() > 0 && filePath.contains(".")) {
            fileExists = new File(filePath).exists();
        }
        // File and parts present gives Downloading, parts without the file gives PendingDownload,
        // the file without parts gives Downloaded, and neither gives NotDownloaded.
        if (fileExists && hasParts) {
            return DownloadState.Downloading;
        } else if (!(!fileExists && hasParts)) {
            if (!(!fileExists || hasParts)) {
                return DownloadState.Downloaded;
            }
            return state;
        } else {
            return DownloadState.PendingDownload;
        }
    }

    public final List<BookmarkNugget> getBookmarksByState(Integer mediaId, boolean unsyncedOnly) throws Exception {
        Cursor cursor;
        synchronized (this) {
            List<BookmarkNugget> list = new ArrayList<>();
            cursor = null;
            try {
                openWritableDatabase();
                String whereClause = String.format(Locale.US, "%s=? and %s=? and %s=?", "mediaId", "type", "isDeleted");
                String[] queryArgs = new String[]{mediaId.toString(), String.valueOf(BookmarkType.User.ordinal()), "0"};
                // The unsynced query replaces the isDeleted filter with isSynced, so unsynced
                // bookmarks are returned even if flagged deleted.
                if (unsyncedOnly) {
                    whereClause = String.format(Locale.US, "%s=? and %s=? and %s=?", "mediaId", "type", "isSynced");
                    queryArgs = new String[]{mediaId.toString(), String.valueOf(BookmarkType.User.ordinal()), "0"};
                }

                cursor = queryBookmarks(whereClause, queryArgs, "createdDate DESC");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        list.add(readBookmark(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                closeQuietly(cursor);
            }
            return list;
        }
    }
}
