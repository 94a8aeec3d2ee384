package unnamed;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every public method locks on this instance for its whole query, so calls from different threads
 * run one at a time and the shared database field is not reassigned mid-query.
 */
public final class MediaDatabase {

    /**
     * Database connection handle
     */
    private SQLiteDatabase database = null;

    /**
     * Opens the local DB
     */
    private OmcDatabaseHelper dbHelper = null;

    /**
     * Open read-write access to the local database
     *
     */
     public final void openWritableDatabase() throws Exception {
        // The lock is taken again here even when the caller already holds it; Java monitors are
        // reentrant, so the nested lock from the query methods does not block.
        synchronized (this) {
            try {
                database = dbHelper.getWritableDatabase();
            }
            catch (Exception e) {
                // The failure is reported and then rethrown, so callers see the original
                // exception.
                ErrorReporter.report(1000, e);
                throw e;
            }
        }
    }

    /**
     * Whether the media with the given ODM ID is marked as deleted in the local DB
     *
     */
     public final boolean isDeleted(String odmId) {
        boolean deleted = false;
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                // Any failure here, including a failed open, leaves deleted false, so an
                // unreachable database reads as not deleted.
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "odmId");

                mediaCursor = queryMedia(sqlWhere, new String[]{odmId}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    String deletedDate = mediaCursor.getString(
                            mediaCursor.getColumnIndex("deletedDate"));
                    // An empty deletedDate string counts as not deleted, the same as NULL.
                    if (deletedDate != null && deletedDate.length() > 0)
                        deleted = true;
                }
            } catch (Exception e) {
                // Errors are swallowed; the media is then reported as not deleted
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return deleted;
    }

    /**
     * Get the BookmarkNugget matching of the input bookmarkId
     *
     */
     public final BookmarkNugget getBookmark(Integer bookmarkId) throws Exception {
        BookmarkNugget bookmarkNugget = null;
        Cursor bookmarkCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "bookmarkId");
                // A null bookmarkId fails here with a NullPointerException before any query is
                // made.
                String[] sqlParams = new String[]{bookmarkId.toString()};
                bookmarkCursor = queryBookmarks(sqlWhere, sqlParams, null);
                if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
                    bookmarkNugget = readBookmark(bookmarkCursor);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(bookmarkCursor);
            }
        }
        return bookmarkNugget;
    }

    /**
     * Get the media path associated with the input ODM ID, for media not marked as deleted
     *
     */
     public final String getMediaPath(String odmId) throws Exception {
        // An empty string, not null, is returned when no matching row exists or the only match is
        // marked deleted.
        String mediaPath = "";
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                // Rows with any deletedDate value, even an empty string, are excluded here,
                // whereas isDeleted treats an empty string as not deleted.
                String sqlWhere = String.format(Locale.US, "%s=? and %s IS NULL",
                        "odmId",
                        "deletedDate");

                mediaCursor = queryMedia(sqlWhere, new String[]{odmId}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    mediaPath = mediaCursor.getString(
                            mediaCursor.getColumnIndex("mediaPath"));
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return mediaPath;
    }

    /**
     * Open read-only access to the local database
     *
     */
     public final void openReadableDatabase() throws Exception {
        synchronized (this) {
            try {
                // This replaces the shared handle used by every other method; the query methods
                // below always reopen for writing first.
                database = dbHelper.getReadableDatabase();
            }
            catch (Exception e) {
                ErrorReporter.report(1110, e);
                throw e;
            }
        }
    }

    /**
     * Keep only the given number of most recently deleted media records, then remove
     * records of the other tables that no longer belong to any media
     *
     */
     public final void purgeOldMedia(int recordCount) {
        synchronized (this) {
            Cursor mediaCursor = null;
            try {
                openWritableDatabase();

                String sqlString = "";
                String sqlFormat;

                // TABLE: Media
                try {
                    // Deleted rows are ranked by deletedDate, newest first, and only those outside
                    // the first recordCount survive nowhere; with recordCount 3 and five deleted
                    // rows, the two oldest go. Rows whose deletedDate is NULL are never touched,
                    // and a recordCount of 0 removes every deleted row.
                    sqlFormat = "DELETE FROM %s WHERE %s IS NOT NULL and %s NOT IN (SELECT %s FROM %s WHERE %s IS NOT NULL ORDER BY %s DESC LIMIT %d)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "media",
                            "deletedDate",
                            "mediaId",
                            "mediaId",
                            "media",
                            "deletedDate",
                            "deletedDate",
                            recordCount);
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

                // TABLE: Bookmarks
                try {
                    // This runs after the media purge so that child rows of the media just removed
                    // are caught; moving it earlier would leave them behind until the next call.
                    sqlFormat = "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "bookmark",
                            "mediaId",
                            "mediaId",
                            "media");
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

                // TABLE: Creator
                try {
                    sqlFormat = "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "creator",
                            "mediaId",
                            "mediaId",
                            "media");
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

                // TABLE: Download
                try {
                    sqlFormat = "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "download",
                            "mediaId",
                            "mediaId",
                            "media");
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

                // TABLE: Part
                try {
                    sqlFormat = "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "part",
                            "mediaId",
                            "mediaId",
                            "media");
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

                // TABLE: Rights
                try {
                    sqlFormat = "DELETE FROM %s WHERE %s NOT IN (SELECT %s FROM %s)";
                    sqlString = String.format(Locale.US, sqlFormat,
                            "rights",
                            "mediaId",
                            "mediaId",
                            "media");
                    database.execSQL(sqlString);
                } catch (Throwable t) { }

            } catch (Throwable t) { }

            finally {
                closeQuietly(mediaCursor);
            }
        }
    }

    /**
     * Get the SourceNugget that matches the input name ID
     *
     */
     public final SourceNugget getSourceByName(String nameId) throws Exception {
        SourceNugget sourceNugget = null;
        Cursor sourceCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "nameId");
                // An empty order string leaves the row order to SQLite when several sources share
                // the nameId; only the first row is read.
                String sqlOrderBy = "";
                String[] sqlParams = new String[]{nameId};
                sourceCursor = querySource(sqlWhere, sqlParams, sqlOrderBy);
                if (sourceCursor != null && sourceCursor.moveToFirst()) {
                    sourceNugget = readSource(sourceCursor);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(sourceCursor);
            }
        }
        return sourceNugget;
    }

    /**
     * Get the ContentFormat for the input mediaId
     *
     */
     public final ContentFormat getContentFormat(Integer mediaId) throws Exception {
        ContentFormat contentFormat = null;
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "mediaId");
                // A null mediaId fails here with a NullPointerException.
                mediaCursor = queryMedia(sqlWhere, new String[]{mediaId.toString()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    // valueOf throws if the stored text matches no enum constant, and throws on a
                    // NULL column; either case reaches the caller.
                    contentFormat = ContentFormat.valueOf(
                            mediaCursor.getString(
                                    mediaCursor.getColumnIndex("contentFormat")));
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return contentFormat;
    }

    /**
     * Get a listing of all mediaId values currently in the local database
     *
     */
     public final List<Integer> getAllMediaIds() throws Exception {
        Cursor mediaCursor = null;
        ArrayList<Integer> idList;
        synchronized (this) {
            try {
                openWritableDatabase();

                // The list is created after the open, so a failed open throws instead of returning
                // an empty list; a table with no rows returns an empty list.
                idList = new ArrayList<Integer>();
                mediaCursor = queryMedia(null, null, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    int id;
                    do {
                        id = mediaCursor.getInt(mediaCursor.getColumnIndex("mediaId"));
                        idList.add(id);

                    } while (mediaCursor.moveToNext());
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return idList;
    }

    /**
     * Get the media type via a column fetch of the given mediaId
     *
     */
     public final ContentType getContentType(Integer mediaId) throws Exception {
        ContentType contentType = null;
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "mediaId");
                mediaCursor = queryMedia(sqlWhere, new String[]{mediaId.toString()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    contentType = ContentType.valueOf(mediaCursor.getString(
                            mediaCursor.getColumnIndex("contentType")));
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return contentType;
    }

    /**
     * Return all MediaNuggets, most recent first
     *
     */
     public final List<MediaNugget> getRecentMedia() throws Exception {
        Cursor mediaCursor = null;
        List<MediaNugget> mediaList;
        synchronized (this) {
            try {
                openWritableDatabase();

                mediaList = new ArrayList<MediaNugget>();
                // Rows with equal recentDate come back in no guaranteed order.
                mediaCursor = queryMedia(null, null, "recentDate desc");
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    MediaNugget mediaNugget;
                    do {
                        mediaNugget = readMedia(mediaCursor);
                        mediaList.add(mediaNugget);

                    } while (mediaCursor.moveToNext());
                }
            } catch (Exception e) {
                throw e;
            } finally {
                closeQuietly(mediaCursor);
            }
        }
        return mediaList;
    }

    /**
     * Reveal the display status for the source with the given name ID
     *
     * Note that if no such source exists in the table, false is returned
     *
     */
     public final boolean isDisplayed(String sourceId) throws Exception {
        Cursor sourceCursor = null;
        String selection;
        synchronized (this) {
            try {
                openWritableDatabase();

                // Get the specified ID record if it exists
                selection = String.format(Locale.US, "%s=?", "nameId");
                sourceCursor = querySource(selection, new String[]{sourceId}, "");
                if (sourceCursor != null && sourceCursor.moveToFirst()) {
                    int display = sourceCursor.getInt(sourceCursor.getColumnIndex("display"));
                    // Any nonzero value in display, not only 1, counts as displayed.
                    return (display != 0); // "false" if zero, otherwise true
                }

            } catch (Exception e) {
                throw e; // Bubble up
            } finally {
                closeQuietly(sourceCursor);
            }
        }
        // Reached only when no source row matches sourceId.
        return false; // Catch-all for all cases above
    }

    /**
     * Obtain the displayed library SourceNugget, most recently visited first
     *
     */
     public final SourceNugget getLibrarySource() throws Exception {
        Cursor sourceCursor = null;
        // Returned blank when no library is defined
        SourceNugget sourceNugget = new SourceNugget();
        synchronized (this) {
            try {
                openWritableDatabase();

                // Statement for "IsLibrary=1 AND Display=1"
                String selection = String.format(Locale.US, "%s=? AND %s=?",
                        "isLibrary",
                        "display");
                // Both flags must be stored as 1 exactly; a source with display 2 is not found
                // here even though isDisplayed treats it as displayed.
                String[] sqlParams = new String[] {"1", "1"};
                // sourceId breaks ties between equal visitDate values, so the result is stable,
                // with the higher sourceId chosen first.
                String sqlOrderBy = "visitDate DESC, sourceId DESC";
                sourceCursor = querySource(selection, sqlParams, sqlOrderBy);

                if (sourceCursor != null && sourceCursor.moveToFirst()) {
                    sourceNugget = readSource(sourceCursor);
                }

            } catch (Exception e) {
                throw e; // Bubble up
            } finally {
                closeQuietly(sourceCursor);
            }
        }
        return sourceNugget;
    }
}
