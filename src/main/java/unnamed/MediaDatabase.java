package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MediaDatabase {

    private SQLiteDatabase database = null;
    private OmcDatabaseHelper dbHelper = null;

    public MediaDatabase(Context context) {
        this.dbHelper = OmcDatabaseHelper.getInstance(context);
    }

    private Cursor queryRights(String selection, String[] selectionArgs) throws Exception {

        Cursor c = null;

        try {
            this.openWritableDatabase();

            // Returns null when the database is not open, so callers must check for a null cursor.
            if (this.database.isOpen()) {
                c = this.database.query("rights", new String[] {"rightsId","mediaId","playOnPC","playOnPCCount","burnToCD","burnToCDCount","transferCount","playOnPM","transferToSDMI","transferToNonSDMI","hash","hash2","license","licenseAcquisitionUrl","expirationDate","isConvertToAppleDevice","isCollaborativePlay","isPublicPerformance","earlyReturnUrl","notifyUrl","transactionId","earlyReturnUrl","notifyUrl","transactionId","watchExp","watchExpHours"}, selection, selectionArgs, (String) null, (String) null, (String) null);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    private Cursor queryBookmarks(String selection, String[] selectionArgs, String orderBy) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            if (this.database.isOpen()) {
                // Reads from a view rather than the bookmark table, so the columns listed must
                // exist in that view.
                c = this.database.query("view_bookmark",
                        new String[] { "bookmarkId",
                                "mediaId",
                                "partId",
                                "partNumber",
                                "position",
                                "name",
                                "createdDate",
                                "type",
                                "oneId",
                                "isSynced",
                                "isDeleted",
                                "version",
                                "odmId",
                                "title",
                                "deletedDate",
                                "contentFormat",
                                "contentType"
                        },
                selection, selectionArgs,
                (String) null, (String) null, orderBy);
            }
        }
        catch (Exception e) {
            throw e;
        }

        return c;
    }

    private BookmarkNugget readBookmark(Cursor cursor) throws Exception {

        BookmarkNugget bookmark = new BookmarkNugget();
        try {
            bookmark.bookmarkId = cursor.getInt(cursor.getColumnIndex("bookmarkId"));
            bookmark.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
            bookmark.partId = cursor.getInt(cursor.getColumnIndex("partId"));
            bookmark.partNumber = cursor.getInt(cursor.getColumnIndex("partNumber"));
            bookmark.position = cursor.getInt(cursor.getColumnIndex("position"));
            bookmark.name = cursor.getString(cursor.getColumnIndex("name"));
            // The stored type is an ordinal into BookmarkType, so reordering or inserting enum
            // constants changes the meaning of existing rows; an out-of-range value throws.
            bookmark.type = BookmarkType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
            String createdDateText = cursor.getString(cursor.getColumnIndex("createdDate"));
            bookmark.createdDate  = DateParser.parse(createdDateText);
            // valueOf throws when the stored text is null or does not match a constant name
            // exactly, which aborts reading the whole bookmark.
            bookmark.contentFormat = ContentFormat.valueOf(cursor.getString(cursor.getColumnIndex("contentFormat")));
            bookmark.contentType = ContentType.valueOf(cursor.getString(cursor.getColumnIndex("contentType")));
            bookmark.oneId = cursor.getString(cursor.getColumnIndex("oneId"));
            bookmark.odmId = cursor.getString(cursor.getColumnIndex("odmId"));
            bookmark.isSynced = cursor.getInt(cursor.getColumnIndex("isSynced")) == 1;
            bookmark.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1;
            // version is read as a flag: only a stored value of exactly 1 yields true.
            bookmark.version = cursor.getInt(cursor.getColumnIndex("version")) == 1;

            if (bookmark.contentType.equals(ContentType.eBook)) {
                // For eBook bookmarks the stored position is scaled down by 10000; because
                // position is an int the float result is truncated, so a stored 12345 becomes 1.
                bookmark.position /= 10000.0f;
            }

            // Every bookmark costs an extra part query, and the bookmark's part must exist or
            // reading fails.
            PartNugget part = this.getPart(bookmark.partId);
            bookmark.partName = part.name;

            // Undoes an encoding of apostrophes in stored names; a null name throws here.
            bookmark.name = bookmark.name.replace("\u0018 ", "'");

        } catch (Exception ex) {
            throw ex;
        }

        return bookmark;
    }

    private void saveCreators(Integer mediaId, List<CreatorNugget> creators) throws Exception {

        // Locks on this instance so concurrent saves do not interleave the query-then-insert
        // checks.
        synchronized(this) {
            Cursor c = null;

            try {
                this.openWritableDatabase();

                for (CreatorNugget creator : creators) {
                    ContentValues values = new ContentValues();
                    values.put("mediaId", mediaId);
                    values.put("name", creator.name);
                    values.put("role", creator.role);
                    values.put("fileAs", creator.fileAs);

                    // Built with Locale.US so the clause text does not depend on the device
                    // locale.
                    String whereClause = String.format(Locale.US, "%s=? and %s=? and %s=?", "mediaId", "fileAs", "role");
                    String[] whereArgs = new String[] {
                            mediaId.toString(),
                            creator.fileAs,
                            creator.role
                    };

                    c = this.database.query("creator", new String[] { "mediaId" }, whereClause, whereArgs, (String) null, (String) null, (String) null, (String) null);

                    // A query that returns no row inserts a new creator; otherwise the row
                    // matching mediaId, fileAs and role is overwritten, so those three together
                    // act as the creator's key.
                    if (c == null || !c.moveToFirst()) {
                        this.database.insert("creator", "name", values);
                    } else {
                        this.database.update("creator", values, whereClause, whereArgs);
                    }

                    // The cursor is closed on each pass so only the last one is left for the
                    // finally block; a null cursor reaching this line throws because both sides of
                    // & are evaluated.
                    if (c != null & !c.isClosed()) {
                        c.close();
                    }
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                closeQuietly(c);
            }
        }
    }

    private Cursor queryDownloads(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            String sort = sortOrder;
            // An empty or null sort falls back to download priority order.
            if (sort == null || sort.length() == 0) {
                sort = "priority";
            }
            if (this.database.isOpen()) {
                c = this.database.query("download", new String[] { "mediaId", "partId", "priority" }, selection, selectionArgs, (String)null, (String)null, sort);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    private static CreatorNugget readCreator(Cursor cursor) throws Exception {

        CreatorNugget c = new CreatorNugget();
        try {
            c.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
            c.creatorId = cursor.getInt(cursor.getColumnIndex("creatorId"));
            c.name = cursor.getString(cursor.getColumnIndex("name"));
            c.fileAs = cursor.getString(cursor.getColumnIndex("fileAs"));
            c.role = cursor.getString(cursor.getColumnIndex("role"));
        } catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    /**
     * Never throws: any failure, including errors, yields whatever match was found before it, or
     * null.
     */
    private MediaNugget findPlayableRecent(Context context) {
        synchronized (this) {
            MediaNugget media = null;
            try {
                List<MediaNugget> recentMedia = this.listMediaSorted(SortOrder.Recent.name(), false);

                if (recentMedia.size() > 0) {
                    // The loop keeps overwriting the match, so the last qualifying entry in the
                    // recent-sorted list wins, not the first.
                    for (MediaNugget m : recentMedia) {
                        if (m.deletedDate == null && m.isAvailable(context)) {
                            // A null expiration date counts as never expiring.
                            if (m.expirationDate == null || m.expirationDate.after(new Date())) {
                                media = m;
                            }
                        }
                    }
                }
            }
            catch (Throwable ex) {
                // on failure, the last match found so far is returned
            }
            return media;
        }
    }

    private Cursor queryParts(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            String sort = sortOrder;
            // An empty or null sort falls back to part number order.
            if (sort == null || sort.length() == 0) {
                sort = "number";
            }
            if (this.database.isOpen()){
                c = this.database.query("part", new String[] { "mediaId", "partId", "number", "name", "fullPath", "length", "size", "url" }, selection, selectionArgs, (String) null, (String) null, sort);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    private MediaNugget readMedia(Cursor cursor) throws Exception {

        MediaNugget m = new MediaNugget();
        try {
            m.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
            m.odmId = cursor.getString(cursor.getColumnIndex("odmId"));
            m.title = cursor.getString(cursor.getColumnIndex("title"));
            m.subTitle = cursor.getString(cursor.getColumnIndex("subTitle"));
            m.sortTitle = cursor.getString(cursor.getColumnIndex("sortTitle"));
            m.series = cursor.getString(cursor.getColumnIndex("series"));
            m.publisher = cursor.getString(cursor.getColumnIndex("publisher"));
            m.imageFileName = cursor.getString(cursor.getColumnIndex("imageFileName"));
            m.thumbnailFileName = cursor.getString(cursor.getColumnIndex("thumbnailFileName"));
            m.coverUrl = cursor.getString(cursor.getColumnIndex("coverUrl"));
            m.thumbnailUrl = cursor.getString(cursor.getColumnIndex("thumbnailUrl"));
            m.mediaPath = cursor.getString(cursor.getColumnIndex("mediaPath"));

            String acquiredDateText = cursor.getString(cursor.getColumnIndex("acquiredDate"));
            m.acquiredDate = DateParser.parse(acquiredDateText);
            String lastPlayedDateText = cursor.getString(cursor.getColumnIndex("lastPlayedDate"));
            m.lastPlayedDate = DateParser.parse(lastPlayedDateText);
            String deletedDateText = cursor.getString(cursor.getColumnIndex("deletedDate"));
            m.deletedDate = DateParser.parse(deletedDateText);
            String recentDateText = cursor.getString(cursor.getColumnIndex("recentDate"));
            m.recentDate = DateParser.parse(recentDateText);
            // contentType and contentFormat must hold exact enum constant names or valueOf throws.
            m.contentType = ContentType.valueOf(cursor.getString(cursor.getColumnIndex("contentType")));
            String expirationDate = cursor.getString(cursor.getColumnIndex("expirationDate"));
            m.expirationDate = DateParser.parse(expirationDate);
            m.lastSyncDate = cursor.getString(cursor.getColumnIndex("lastSyncDate"));
            m.crId = cursor.getString(cursor.getColumnIndex("crId"));
            m.transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));

            m.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
            m.contentFormat = ContentFormat.valueOf(cursor.getString(cursor.getColumnIndex("contentFormat")));

            List<CreatorNugget> creators = getCreators(m.mediaId);

            // Only the first two creators, in the order getCreators returns them, are copied onto
            // the media.
            if (creators.size() > 0) {
                m.creatorName = creators.get(0).name;
                m.creatorRole = creators.get(0).role;
            }

            if (creators.size() > 1) {
                m.secondCreatorName = creators.get(1).name;
                m.secondCreatorRole = creators.get(1).role;
            }

            List<PartNugget> parts = this.getParts(m.mediaId);

            // partCount stays at its default when there are no parts.
            if (parts.size() > 0) {
                m.partCount = parts.size();
                for (PartNugget part : parts) {
                    // A part counts as downloaded only when its state says so and its file is
                    // still on disk; a Downloaded part whose file is gone falls through and is
                    // counted in neither total.
                    if (part.downloadState.equals(DownloadState.Downloaded)) {
                        File partFile = new File(part.fullPath);
                        if (partFile.exists()) {
                            m.downloadedPartCount++;
                            continue;
                        }
                    }

                    if (part.downloadState.equals(DownloadState.PendingDownload) || part.downloadState.equals(DownloadState.Downloading)) {
                        m.downloadingPartCount++;
                    }
                }
            }

            m.rights = getRights(m.mediaId);

            m.sortOrders = new ArrayList<Integer>();

            // operator sort order
            m.sortOrders.add(-1);

            // content type sort order
            m.sortOrders.add(Integer.MIN_VALUE + m.contentType.ordinal());
        }
        catch (Exception ex) {
            throw ex;
        }

        return m;
    }

    private void updateSourceId(Media media) throws Exception {

        synchronized(this) {
            Cursor c = null;
            try {
                this.openWritableDatabase();

                // Updates only when both ids are non-negative and a source is present; otherwise
                // nothing is written.
                if (media.mediaId >= 0 && media.source != null && media.source.sourceId >= 0) {
                    String whereClause = String.format(Locale.US, "%s=?", "mediaId");
                    String[] whereArgs = new String[] { media.mediaId.toString() };

                    ContentValues values = new ContentValues();
                    values.put("sourceId", media.source.sourceId);

                    this.database.update("media", values, whereClause, whereArgs);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                closeQuietly(c);
            }
        }
    }

    private Cursor queryMedia(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();

            // Null is returned when the database is missing or closed.
            if (this.database != null && this.database.isOpen()) {
                // A null sortOrder leaves row order to SQLite.
                c = this.database.query("view_media",
                        new String[] {
                                "mediaId",
                                "odmId",
                                "title",
                                "subTitle",
                                "series",
                                "publisher",
                                "sortTitle",
                                "description",
                                "acquiredDate",
                                "lastPlayedDate",
                                "deletedDate",
                                "lastSyncDate",
                                "imageFileName",
                                "thumbnailFileName",
                                "thumbnailUrl",
                                "coverUrl",
                                "mediaPath",
                                "partBaseUrl",
                                "contentType",
                                "contentFormat",
                                "sourceId",
                                "crId",
                                "recentDate",
                                "creatorId",
                                "name",
                                "role",
                                "fileAs",
                                "expirationDate",
                                "transactionId"
                        },
                        selection, selectionArgs,
                        (String) null, (String) null, sortOrder);
            }
        } catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    private PartNugget readPart(Cursor cursor) throws Exception {

        PartNugget p = new PartNugget();
        try {
            p.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
            p.partId = cursor.getInt(cursor.getColumnIndex("partId"));
            p.number = cursor.getInt(cursor.getColumnIndex("number"));
            p.name = cursor.getString(cursor.getColumnIndex("name"));
            p.length = cursor.getInt(cursor.getColumnIndex("length"));
            p.size = cursor.getInt(cursor.getColumnIndex("size"));
            p.fullPath = cursor.getString(cursor.getColumnIndex("fullPath"));
            p.url = cursor.getString(cursor.getColumnIndex("url"));

            //
            // determine parts current download status
            //
            p.downloadState = getDownloadStatus(p.partId, p.fullPath);
        } catch (Exception ex) {
            throw ex;
        }

        // File checks are best effort: any failure, including a null fullPath, keeps the stored
        // size.
        try {
            File file = new File(p.fullPath);
            if (file.exists()) {
                // Only for finished downloads is the stored size replaced with the file's real
                // length; the cast truncates files of 2 GiB or more.
                if (p.downloadState.equals(DownloadState.Downloaded)) {
                    p.size = (int) file.length();
                }
            }
        } catch (Exception ex) { }

        return p;
    }

    /**
     * Only source data is persisted here; a media without a source is left untouched.
     */
    private void saveMedia2(final Media media) throws Exception {

        synchronized(this) {
            try {
                if (media.source != null) {
                    // The source is saved before the media row is pointed at its id, so
                    // updateSourceId sees the source's id.
                    saveSource(media.source);
                    updateSourceId(media);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
        }
    }
}
