/*
 * Maps the rows of a local SQLite store of media titles, their parts, creators, rights, sources,
 * download queue, bookmarks and bookshelf checkouts to nugget objects, and writes those objects
 * back. Most public methods lock the instance, call openWritableDatabase to refresh the shared
 * database field, fetch a cursor through one of the private query helpers, turn rows into objects
 * with the matching read method, and close the cursor afterwards. Reads fan out: readMedia calls
 * getCreators, getParts and getRights; readPart calls getDownloadStatus and through it isQueued;
 * readRights calls getOdmId. So one media row triggers several nested queries while its own cursor
 * is still open. Saves look a row up by a natural key, then update or insert it, and saveMedia
 * chains into the creator, part, rights and source saves once it knows the media id. Java monitors
 * are reentrant, so these nested synchronized calls on the same instance do not block each other.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps just two instance fields, and each database access in the class comes after an
 * openWritableDatabase call in the same method.
 */
public final class MediaDatabase {

    /**
     * Handle stored by the most recent openWritableDatabase or openReadableDatabase call, and null
     * until one of them has run. Methods reassign it at the start of their work instead of relying
     * on an earlier value, so a handle closed through close() is replaced on the next call.
     */
    private SQLiteDatabase database = null;
    /**
     * Obtained once in the constructor and closed by close(); it is the sole source of database
     * handles for this object.
     */
    private OmcDatabaseHelper dbHelper = null;

    /**
     * The constructor opens nothing; the database is first opened by whichever method runs first.
     */
    public MediaDatabase(Context context) {
        this.dbHelper = OmcDatabaseHelper.getInstance(context);
    }

    /**
     * Returns an open cursor over rights rows, or null when the handle is not open; the caller
     * owns the cursor and must close it. Exceptions from opening or querying reach the caller
     * unchanged.
     */
    private Cursor queryRights(String selection, String[] selectionArgs) throws Exception {

        Cursor c = null;

        try {
            this.openWritableDatabase();

            // The query runs only on an open handle; otherwise null is returned, and callers such
            // as getRights and getLicense treat that like an empty result.
            if (this.database.isOpen()) {
                c = this.database.query("rights", new String[] {"rightsId","mediaId","playOnPC","playOnPCCount","burnToCD","burnToCDCount","transferCount","playOnPM","transferToSDMI","transferToNonSDMI","hash","hash2","license","licenseAcquisitionUrl","expirationDate","isConvertToAppleDevice","isCollaborativePlay","isPublicPerformance","earlyReturnUrl","notifyUrl","transactionId","earlyReturnUrl","notifyUrl","transactionId","watchExp","watchExpHours"}, selection, selectionArgs, null, null, null);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    /**
     * Projects bookmark columns together with the media odmId, title, deletedDate, contentFormat
     * and contentType from view_bookmark, which readBookmark and the cross-media filter in
     * getBookmark need. orderBy is passed through unchanged, so null leaves the row order to
     * SQLite.
     */
    private Cursor queryBookmarks(String selection, String[] selectionArgs, String orderBy) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            if (this.database.isOpen()) {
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
                null, null, orderBy);
            }
        }
        catch (Exception e) {
            throw e;
        }

        return c;
    }

    /**
     * Builds a bookmark from the cursor's current row, so the caller must already have moved the
     * cursor onto a row. An unknown enum name, an out-of-range type ordinal or a null name throws,
     * and the exception reaches the caller unchanged.
     */
    private BookmarkNugget readBookmark(Cursor cursor) throws Exception {

        BookmarkNugget bookmark = new BookmarkNugget();
        try {
            bookmark.bookmarkId = cursor.getInt(cursor.getColumnIndex("bookmarkId"));
            bookmark.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
            bookmark.partId = cursor.getInt(cursor.getColumnIndex("partId"));
            bookmark.partNumber = cursor.getInt(cursor.getColumnIndex("partNumber"));
            bookmark.position = cursor.getInt(cursor.getColumnIndex("position"));
            bookmark.name = cursor.getString(cursor.getColumnIndex("name"));
            // The type column holds the enum ordinal that saveBookmark wrote, so reordering the
            // BookmarkType constants changes what existing rows mean. An ordinal past the end
            // throws ArrayIndexOutOfBoundsException.
            bookmark.type = BookmarkType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
            // createdDate is stored as text and parsed back with DateParser, the counterpart of
            // the DateParser.format call in saveBookmark.
            String createdDateText = cursor.getString(cursor.getColumnIndex("createdDate"));
            bookmark.createdDate  = DateParser.parse(createdDateText);
            // contentFormat and contentType arrive as enum names; valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for a null
            // one.
            bookmark.contentFormat = ContentFormat.valueOf(cursor.getString(cursor.getColumnIndex("contentFormat")));
            bookmark.contentType = ContentType.valueOf(cursor.getString(cursor.getColumnIndex("contentType")));
            bookmark.oneId = cursor.getString(cursor.getColumnIndex("oneId"));
            bookmark.odmId = cursor.getString(cursor.getColumnIndex("odmId"));
            // The three flags are stored as integers and only the value 1 reads as true, so a
            // stored 2 reads as false.
            bookmark.isSynced = cursor.getInt(cursor.getColumnIndex("isSynced")) == 1;
            bookmark.isDeleted = cursor.getInt(cursor.getColumnIndex("isDeleted")) == 1;
            bookmark.version = cursor.getInt(cursor.getColumnIndex("version")) == 1;

            if (bookmark.contentType.equals(ContentType.eBook)) {
                // For eBook bookmarks the stored position is scaled down by 10000, so a stored
                // 1235 becomes 0.1235.
                bookmark.position /= 10000.0f;
            }

            // getPart returns an empty PartNugget when partId matches no row, so a bookmark on a
            // removed part still loads and takes partName from that empty nugget. This lookup is
            // another query that runs while the bookmark cursor stays open.
            PartNugget part = this.getPart(bookmark.partId);
            bookmark.partName = part.name;

            // Replaces each occurrence of the two-character sequence with an apostrophe before the
            // name is handed out; a null name throws here.
            bookmark.name = bookmark.name.replace("\u0018 ", "'");

        } catch (Exception ex) {
            throw ex;
        }

        return bookmark;
    }

    /**
     * Upserts each creator of a media row, keyed by mediaId, fileAs and role: a row with that
     * triple is overwritten with the current name, and otherwise a new row is inserted. Creators
     * dropped from the list keep their old rows, and a null list throws at the loop.
     */
    private void saveCreators(Integer mediaId, List<CreatorNugget> creators) throws Exception {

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

                    // The same clause and arguments serve the existence check and the update, so
                    // the update touches exactly the rows the check found. A null fileAs or role
                    // becomes a null bind argument, which Android's SQLite binding rejects with an
                    // exception.
                    String whereClause = String.format(Locale.US, "%s=? and %s=? and %s=?", "mediaId", "fileAs", "role");
                    String[] whereArgs = new String[] {
                            mediaId.toString(),
                            creator.fileAs,
                            creator.role
                    };

                    c = this.database.query("creator", new String[] { "mediaId" }, whereClause, whereArgs, null, null, null, null);

                    if (c == null || !c.moveToFirst()) {
                        // The second insert argument names the column used when the values are
                        // empty, which cannot happen here because mediaId is put in every
                        // iteration.
                        this.database.insert("creator", "name", values);
                    } else {
                        this.database.update("creator", values, whereClause, whereArgs);
                    }

                    // Closes this iteration's cursor before the next iteration overwrites the
                    // variable; the finally block then finds it closed, and closeQuietly skips it.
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

    /**
     * Reads the download queue. An empty or null sortOrder falls back to ascending priority, so
     * the part that saveDownload queued earliest comes first. The orderBy text is inserted
     * verbatim, which saveDownload uses to append a LIMIT.
     */
    private Cursor queryDownloads(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            String sort = sortOrder;
            if (sort == null || sort.length() == 0) {
                sort = "priority";
            }
            if (this.database.isOpen()) {
                c = this.database.query("download", new String[] { "mediaId", "partId", "priority" }, selection, selectionArgs, null, null, sort);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    /**
     * Copies the five creator columns of the current row. It is static because, unlike readMedia
     * and readPart, it makes no further database calls.
     */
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
     * Walks the non-deleted media in recentDate-descending order and keeps the last title that is
     * not soft-deleted, for which isAvailable(context) holds, and that is not expired. The loop
     * does not stop at a match, so the result is the qualifying title furthest down that order.
     * Example: with titles A, B and C by recency, where A and C qualify, the result is C.
     */
    private MediaNugget findPlayableRecent(Context context) {
        synchronized (this) {
            MediaNugget media = null;
            try {
                List<MediaNugget> recentMedia = this.listMediaSorted(SortOrder.Recent.name(), false);

                if (recentMedia.size() > 0) {
                    for (MediaNugget m : recentMedia) {
                        if (m.deletedDate == null && m.isAvailable(context)) {
                            // A null expirationDate means the title does not expire; otherwise the
                            // date must lie strictly after the current time.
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

    /**
     * Reads parts. The default order is ascending part number, which getParts and readMedia rely
     * on; getPreviousDownloadedPart passes "number DESC" to walk backward instead.
     */
    private Cursor queryParts(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();
            String sort = sortOrder;
            if (sort == null || sort.length() == 0) {
                sort = "number";
            }
            if (this.database.isOpen()){
                c = this.database.query("part", new String[] { "mediaId", "partId", "number", "name", "fullPath", "length", "size", "url" }, selection, selectionArgs, null, null, sort);
            }
        }
        catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    /**
     * Builds a full MediaNugget from the current view_media row and enriches it with creators,
     * parts with their download counts, and rights. Each of these is a separate query on the same
     * handle while this cursor stays open, so reading many rows costs several extra queries per
     * row.
     */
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
            // Each date column is stored as text and parsed back with DateParser, so acquired,
            // last played, deleted, recent and expiration dates share one stored format.
            m.acquiredDate = DateParser.parse(acquiredDateText);
            String lastPlayedDateText = cursor.getString(cursor.getColumnIndex("lastPlayedDate"));
            m.lastPlayedDate = DateParser.parse(lastPlayedDateText);
            String deletedDateText = cursor.getString(cursor.getColumnIndex("deletedDate"));
            m.deletedDate = DateParser.parse(deletedDateText);
            String recentDateText = cursor.getString(cursor.getColumnIndex("recentDate"));
            m.recentDate = DateParser.parse(recentDateText);
            // The enum is rebuilt with valueOf, so a stored name that no longer matches a
            // ContentType constant makes the whole read fail.
            m.type = ContentType.valueOf(cursor.getString(cursor.getColumnIndex("contentType")));
            String expirationDate = cursor.getString(cursor.getColumnIndex("expirationDate"));
            m.expirationDate = DateParser.parse(expirationDate);
            m.lastSyncDate = cursor.getString(cursor.getColumnIndex("lastSyncDate"));
            m.crId = cursor.getString(cursor.getColumnIndex("crId"));
            m.transactionId = cursor.getString(cursor.getColumnIndex("transactionId"));

            m.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
            m.format = ContentFormat.valueOf(cursor.getString(cursor.getColumnIndex("contentFormat")));

            // getCreators orders by creatorId, so the first and second creator fields take the two
            // creators with the lowest ids.
            List<CreatorNugget> creators = getCreators(m.mediaId);

            if (creators.size() > 0) {
                m.creatorName = creators.get(0).name;
                m.creatorRole = creators.get(0).role;
            }

            if (creators.size() > 1) {
                m.secondCreatorName = creators.get(1).name;
                m.secondCreatorRole = creators.get(1).role;
            }

            // partCount is set only when at least one part exists; with none it keeps the nugget's
            // initial value, which listMediaByType and findMediaByType compare with zero.
            List<PartNugget> parts = this.getParts(m.mediaId);

            if (parts.size() > 0) {
                m.partCount = parts.size();
                for (PartNugget part : parts) {
                    // A part counts as downloaded when readPart judged it Downloaded and its file
                    // still exists now. A Downloaded part whose file has gone falls through, fails
                    // the next test and is counted nowhere. Example: parts in the states
                    // Downloaded (file present), Downloaded (file gone) and PendingDownload give
                    // partCount 3, downloadedPartCount 1 and downloadingPartCount 1.
                    if (part.downloadState.equals(DownloadState.Downloaded)) {
                        File partFile = new File(part.fullPath);
                        if (partFile.exists()) {
                            m.downloadedPartCount++;
                            continue;
                        }
                    }

                    // PendingDownload and Downloading both count as downloading, so the count
                    // includes queued parts whose file has not appeared yet.
                    if (part.downloadState.equals(DownloadState.PendingDownload) || part.downloadState.equals(DownloadState.Downloading)) {
                        m.downloadingPartCount++;
                    }
                }
            }

            // getRights returns an empty RightsNugget rather than null when no rights row exists,
            // so rights is set even for media without a license.
            m.rights = getRights(m.mediaId);

            // Attaches two sort keys: a constant -1, and a key derived from the content type's
            // ordinal. Example: ordinal 2 gives Integer.MIN_VALUE + 2, which is -2147483646, so
            // lower ordinals sort first and the second key lies below -1.
            m.sortOrders = new ArrayList<Integer>();

            // operator sort order
            m.sortOrders.add(-1);

            // content type sort order
            m.sortOrders.add(Integer.MIN_VALUE + m.type.ordinal());
        }
        catch (Exception ex) {
            throw ex;
        }

        return m;
    }

    /**
     * Copies the resolved source id onto the media row. Nothing is written unless the media id is
     * non-negative, a source is attached and that source's id is non-negative, so saveSource must
     * have filled sourceId first.
     */
    private void updateSourceId(Media media) throws Exception {

        synchronized(this) {
            Cursor c = null;
            try {
                this.openWritableDatabase();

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

    /**
     * Returns a cursor over view_media, or null when the handle is not open; the caller owns the
     * cursor. Column 0 of this projection is mediaId, which getExpiredMediaIds reads by position.
     */
    private Cursor queryMedia(String selection, String[] selectionArgs, String sortOrder) throws Exception {
        Cursor c = null;
        try {
            this.openWritableDatabase();

            if (this.database != null && this.database.isOpen()) {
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
                        null, null, sortOrder);
            }
        } catch (Exception ex) {
            throw ex;
        }

        return c;
    }

    /**
     * Maps the current part row and then asks getDownloadStatus for its state, which combines a
     * download-queue lookup with a file-system check.
     */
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

        // For a Downloaded part, the stored size is replaced by the file's length on disk. The
        // cast to int wraps for files of 2 GiB or more: 3,000,000,000 bytes becomes
        // -1,294,967,296. Any failure here, such as a null fullPath, leaves the stored size in
        // place.
        try {
            File file = new File(p.fullPath);
            if (file.exists()) {
                if (p.downloadState.equals(DownloadState.Downloaded)) {
                    p.size = (int) file.length();
                }
            }
        } catch (Exception ex) { }

        return p;
    }

    /**
     * Order matters here. saveSource looks the source up by nameId, inserting it if needed, and
     * sets its sourceId; only then can updateSourceId copy that id onto the media row. A media
     * without a source leaves its row's sourceId unchanged.
     */
    private void saveMediaSource(final Media media) throws Exception {

        synchronized(this) {
            try {
                if (media.source != null) {
                    saveSource(media.source);
                    updateSourceId(media);
                }
            }
            catch (Exception ex) {
                throw ex;
            }
        }
    }


    // Tables
    private static final String TABLE_BOOKMARK = "bookmark";
    private static final String TABLE_CREATOR = "creator";
    private static final String TABLE_DOWNLOAD = "download";
    private static final String TABLE_SOURCE = "source";
    // Bookmark
    private static final String BOOKMARK_MEDIAID = "mediaId";
    private static final String BOOKMARK_ONEID = "oneId";
    private static final String BOOKMARK_TYPE = "type";
    private static final String BOOKMARK_ISDELETED = "isDeleted";
    private static final String BOOKMARK_DELETEDDATE = "deletedDate";
    // Creator
    private static final String CREATOR_CREATORID = "creatorId";
    private static final String CREATOR_MEDIAID = "mediaId";
    private static final String CREATOR_ROLE = "role";
    private static final String CREATOR_NAME = "name";
    private static final String CREATOR_FILEAS = "fileAs";
    // Download
    private static final String DOWNLOAD_MEDIAID = "mediaId";
    // Media
    private static final String MEDIA_CONTENTTYPE = "contentType";
    private static final String MEDIA_MEDIAID = "mediaId";
    private static final String MEDIA_ODMID = "odmId";
    private static final String MEDIA_DELETEDDATE = "deletedDate";
    // Part
    private static final String PART_MEDIAID = "mediaId";
    private static final String PART_NUMBER = "number";
    private static final String PART_FULLPATH = "fullPath";
    // Rights
    private static final String RIGHTS_MEDIAID = "mediaId";
    private static final String RIGHTS_LICENSE = "license";
    private static final String RIGHTS_EXPIRATIONDATE = "expirationDate";
    private static final String RIGHTS_BURNTOCD = "burnToCD";
    private static final String RIGHTS_BURNTOCDCOUNT = "burnToCDCount";
    private static final String RIGHTS_PLAYONPC = "playOnPC";
    private static final String RIGHTS_PLAYONPCCOUNT = "playOnPCCount";
    private static final String RIGHTS_PLAYONPM = "playOnPM";
    private static final String RIGHTS_TRANSFERTOSDMI = "transferToSDMI";
    private static final String RIGHTS_TRANSFERTONONSDMI = "transferToNonSDMI";
    private static final String RIGHTS_TRANSFERCOUNT = "transferCount";
    private static final String RIGHTS_LICENSEACQUISITIONURL = "licenseAcquisitionUrl";
    private static final String RIGHTS_HASH = "hash";
    private static final String RIGHTS_HASH2 = "hash2";
    private static final String RIGHTS_ISCONVERTTOAPPLEDEVICE = "isConvertToAppleDevice";
    private static final String RIGHTS_ISCOLLABORATIVEPLAY = "isCollaborativePlay";
    private static final String RIGHTS_ISPUBLICPERFORMANCE = "isPublicPerformance";
    private static final String RIGHTS_EARLYRETURNURL = "earlyReturnUrl";
    private static final String RIGHTS_NOTIFYURL = "notifyUrl";
    private static final String RIGHTS_TRANSACTIONID = "transactionId";
    private static final String RIGHTS_WATCHEXP = "watchExp";
    private static final String RIGHTS_WATCHEXPHOURS = "watchExpHours";
    // Source
    private static final String SOURCE_SOURCEID = "sourceId";
    private static final String SOURCE_DISPLAY = "display";
    private static final String SOURCE_ISLIBRARY = "isLibrary";
    private static final String SOURCE_NAMEID = "nameId";
    private static final String SOURCE_NAME = "name";
    private static final String SOURCE_DESCRIPTION = "description";
    private static final String SOURCE_WEBSITEURL = "websiteUrl";
    private static final String SOURCE_BANNERURL = "bannerUrl";
    private static final String SOURCE_BANNERPATH = "bannerPath";
    private static final String SOURCE_VISITDATE = "visitDate";
    // Strings
    private static final String STRING_SORT_RECENT = "recentDate desc";

    // Columns
    private static final String creatorColumns[] = { CREATOR_MEDIAID, CREATOR_CREATORID,
            CREATOR_NAME, CREATOR_ROLE, CREATOR_FILEAS };

    /**
     * Returns a cursor over the source table with the ten columns that readSource expects, or null
     * if the handle is not open. An empty sort string, as several callers pass, adds no ORDER BY.
     */
    private Cursor querySource(String where, String[] params, String sort) throws Exception {
        Cursor cursor = null;
        try {
            openWritableDatabase();
            if (database.isOpen()) {
                cursor = database.query(TABLE_SOURCE, new String[] { SOURCE_SOURCEID, SOURCE_DISPLAY,
                        SOURCE_ISLIBRARY, SOURCE_NAMEID, SOURCE_NAME, SOURCE_DESCRIPTION,
                        SOURCE_WEBSITEURL, SOURCE_BANNERURL, SOURCE_BANNERPATH, SOURCE_VISITDATE }, where,
                        params, null, null, sort);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return cursor;
    }

    /**
     * Maps a rights row and decrypts its license with the media's odmId, fetched by getOdmId in a
     * second query. If the media row is missing, getOdmId yields null, and that null is what the
     * decryption receives.
     */
    private RightsNugget readRights(Cursor c) throws Exception {
        RightsNugget rights = new RightsNugget();
        try {
            rights.mediaId = c.getInt(c.getColumnIndex(RIGHTS_MEDIAID));
            String license = RightsHelper.decryptLicense(this.getOdmId(rights.mediaId),
                    c.getString(c.getColumnIndex(RIGHTS_LICENSE)));
            // expirationDate is parsed only when the column is non-null; otherwise the nugget
            // keeps its initial value.
            if (c.getString(c.getColumnIndex(RIGHTS_EXPIRATIONDATE)) != null) {
                rights.expirationDate = DateParser.parse(c.getString(c.getColumnIndex(RIGHTS_EXPIRATIONDATE)));
            }
            rights.burnToCD = c.getInt(c.getColumnIndex(RIGHTS_BURNTOCD));
            rights.burnToCDCount = c.getInt(c.getColumnIndex(RIGHTS_BURNTOCDCOUNT));
            rights.playOnPC = c.getInt(c.getColumnIndex(RIGHTS_PLAYONPC));
            rights.playOnPCCount = c.getInt(c.getColumnIndex(RIGHTS_PLAYONPCCOUNT));
            rights.playOnPM = c.getInt(c.getColumnIndex(RIGHTS_PLAYONPM));
            rights.transferToSDMI = c.getInt(c.getColumnIndex(RIGHTS_TRANSFERTOSDMI));
            rights.transferToNonSDMI = c.getInt(c.getColumnIndex(RIGHTS_TRANSFERTONONSDMI));
            rights.transferCount = c.getInt(c.getColumnIndex(RIGHTS_TRANSFERCOUNT));
            rights.licenseAcquisitionUrl = c.getString(c.getColumnIndex(RIGHTS_LICENSEACQUISITIONURL));
            rights.license = license;
            rights.hash = c.getString(c.getColumnIndex(RIGHTS_HASH));
            rights.hash2 = c.getString(c.getColumnIndex(RIGHTS_HASH2));
            rights.isConvertToAppleDevice = c.getInt(c.getColumnIndex(RIGHTS_ISCONVERTTOAPPLEDEVICE));
            rights.isCollaborativePlay = c.getInt(c.getColumnIndex(RIGHTS_ISCOLLABORATIVEPLAY));
            rights.isPublicPerformance = c.getInt(c.getColumnIndex(RIGHTS_ISPUBLICPERFORMANCE));
            rights.earlyReturnUrl = c.getString(c.getColumnIndex(RIGHTS_EARLYRETURNURL));
            rights.notifyUrl = c.getString(c.getColumnIndex(RIGHTS_NOTIFYURL));
            rights.transactionId = c.getString(c.getColumnIndex(RIGHTS_TRANSACTIONID));
            rights.watchExp = c.getInt(c.getColumnIndex(RIGHTS_WATCHEXP));
            rights.watchExpHours = c.getString(c.getColumnIndex(RIGHTS_WATCHEXPHOURS));
        } catch (Exception ex) {
            throw ex;
        }
        return rights;
    }

    /**
     * Integer flags become booleans by a non-zero test, so any non-zero display or isLibrary value
     * reads as true.
     */
    private static SourceNugget readSource(Cursor c) throws Exception {
        SourceNugget source = new SourceNugget();
        try {
            source.sourceId = c.getInt(c.getColumnIndex(SOURCE_SOURCEID));
            source.display = c.getInt(c.getColumnIndex(SOURCE_DISPLAY)) != 0;
            source.isLibrary = c.getInt(c.getColumnIndex(SOURCE_ISLIBRARY)) != 0;
            // inApp has no column: a stored library's site opens in the app's web screen.
            source.inApp = source.isLibrary;
            source.nameId = c.getString(c.getColumnIndex(SOURCE_NAMEID));
            source.name = c.getString(c.getColumnIndex(SOURCE_NAME));
            source.description = c.getString(c.getColumnIndex(SOURCE_DESCRIPTION));
            source.websiteUrl = c.getString(c.getColumnIndex(SOURCE_WEBSITEURL));
            source.bannerUrl = c.getString(c.getColumnIndex(SOURCE_BANNERURL));
            source.bannerPath = c.getString(c.getColumnIndex(SOURCE_BANNERPATH));
            source.visitDate = DateParser.parse(c.getString(c.getColumnIndex(SOURCE_VISITDATE)));
        } catch (Exception ex) {
            throw ex;
        }
        return source;
    }

    /**
     * Closes a cursor if it is non-null and still open, and swallows any exception from close, so
     * it can sit in finally blocks without replacing the exception already in flight. Calling it
     * twice on the same cursor has no further effect.
     */
    private static void closeQuietly(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }

        } catch (Exception ex) { /* IGNORE */}
    }

    /**
     * Permanently removes every bookmark row of a media, soft-deleted or not. Failures are logged
     * and swallowed, so callers get no exception.
     */
    private void deleteBookmarks(Integer mediaId) {
        synchronized (this) {
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=?", BOOKMARK_MEDIAID);
                String[] params = new String[] { mediaId.toString() };
                database.delete(TABLE_BOOKMARK, where, params);
            } catch (Exception ex) {
                ErrorLogger.log(11080, ex);
            }
        }
    }

    /**
     * Removes all download queue rows of a media. Errors are logged rather than thrown, so
     * setMediaDeleted still goes on to mark or delete the media.
     */
    private void deleteDownloads(Integer mediaId) {
        synchronized (this) {
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=?", DOWNLOAD_MEDIAID);
                String[] params = new String[] { mediaId.toString() };
                database.delete(TABLE_DOWNLOAD, where, params);
            } catch (Exception ex) {
                ErrorLogger.log(1081, ex);
            }
        }
    }

    /**
     * Returns the media's creators in ascending creatorId order, or an empty list when there are
     * none or the handle is not open.
     */
    private List<CreatorNugget> getCreators(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor c = null;
            List<CreatorNugget> creators = new ArrayList<CreatorNugget>();
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=?", CREATOR_MEDIAID);
                String[] params = new String[] { mediaId.toString() };
                if (database.isOpen()) {
                    c = database.query(TABLE_CREATOR, creatorColumns, where, params, null, null,
                            CREATOR_CREATORID);
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            creators.add(readCreator(c));
                        } while (c.moveToNext());
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                closeQuietly(c);
            }
            return creators;
        }
    }

    /**
     * Looks the odmId up through view_media and returns null when no row matches. readRights and
     * getLicense pass the result to license decryption, so it must match the odmId that saveRights
     * used for encryption.
     */
    private String getOdmId(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor c = null;
            String odmId = null;
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=?", MEDIA_MEDIAID);
                String[] params = new String[] { mediaId.toString() };
                c = queryMedia(where, params, null);

                if (c != null) {
                    if (c.moveToFirst()) {
                        odmId = c.getString(c.getColumnIndex(MEDIA_ODMID));
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                closeQuietly(c);
            }
            return odmId;
        }
    }
    
    /**
     * Returns a media id, not a playback position. The choices, in order: the media of the newest
     * Last bookmark if that media is not soft-deleted, then the title picked by
     * findPlayableRecent, then -1. Example: if the newest Last bookmark is on media 12 and its
     * deletedDate is null, the result is 12.
     */
    public final int getResumePosition(Context context) throws Exception {
        synchronized(this) {
            int resumePosition = -1;
            
            // check for a bookmark
            BookmarkNugget lastBm = getBookmark(-1, BookmarkType.Last);
            // Passing -1 makes getBookmark search across all media rather than one.
            if (lastBm != null && getMedia(lastBm.mediaId).deletedDate == null) {
                resumePosition = lastBm.mediaId;
            }
            
            // if no bookmark, fall back to recent media
            if (resumePosition == -1) {
                MediaNugget recentMedia = findPlayableRecent(context);
                if (recentMedia != null) {
                    resumePosition = recentMedia.mediaId;
                }
            }
            
            return resumePosition;
        }
    }
    
    /**
     * Returns the newest non-deleted bookmark of the given type, or null. A negative mediaId
     * searches across all media and also requires the view's deletedDate to be null; a
     * non-negative id restricts the search to that media and skips the deletedDate test.
     */
    public final BookmarkNugget getBookmark(Integer mediaId, BookmarkType type) throws Exception {
        synchronized(this) {
            Cursor c = null;
            BookmarkNugget bookmark = null;
            try {
                this.openWritableDatabase();
                // mediaId is unboxed here, so a null id throws before any query runs.
                if (mediaId < 0) {
                    String where = String.format(Locale.US, "%s=? AND %s IS NULL AND %s=?", BOOKMARK_TYPE,
                            BOOKMARK_DELETEDDATE, BOOKMARK_ISDELETED);
                    // The type is matched by its ordinal as a string, and isDeleted by "0",
                    // matching how saveBookmark stores both as integers.
                    String[] params = { String.valueOf(type.ordinal()), "0" };
                    c = queryBookmarks(where, params, "createdDate DESC");
                } else {
                    String where = String.format(Locale.US, "%s=? AND %s=? AND %s=?", BOOKMARK_MEDIAID,
                            BOOKMARK_TYPE, BOOKMARK_ISDELETED);
                    String[] params = { mediaId.toString(), String.valueOf(type.ordinal()), "0" };
                    c = queryBookmarks(where, params, "createdDate DESC");
                }
                if (c != null) {
                    if (c.moveToFirst()) {
                        bookmark = readBookmark(c);
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                closeQuietly(c);
            }
            return bookmark;
        }
    }

    /**
     * Returns the first bookmark whose oneId matches, soft-deleted or not, or null. No order is
     * given, so if several rows share a oneId, the one returned is whichever SQLite yields first.
     * A null oneId throws at toString.
     */
    public final BookmarkNugget getBookmarkByOneId(String oneId) throws Exception {
        synchronized (this) {
            Cursor c = null;
            BookmarkNugget bookmark = null;
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=?", BOOKMARK_ONEID);
                String[] params = new String[] { oneId.toString() };
                c = queryBookmarks(where, params, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        bookmark = readBookmark(c);
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                closeQuietly(c);
            }
            return bookmark;
        }
    }

    /**
     * Returns the most recently used non-deleted title of the given content type that is not
     * expired, is available on this device and has at least one part, stopping at the first such
     * row. Each candidate is fully built by readMedia, with its creator, part and rights queries,
     * before these checks run.
     */
    public final MediaNugget findMediaByType(Context context, ContentType contentType) throws Exception {
        synchronized (this) {
            Cursor c = null;
            MediaNugget found = null;
            MediaNugget media = null;
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s IS NULL and %s=?", 
                        MEDIA_DELETEDDATE, MEDIA_CONTENTTYPE);
                // The enum name is what saveMedia stores in contentType, so the comparison is by
                // name.
                String[] params = { String.valueOf(contentType.name()) };
                c = queryMedia(where, params, STRING_SORT_RECENT);
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            media = readMedia(c);
                            if (!media.isExpired() && media.isAvailable(context) && media.partCount.intValue() > 0) {
                                found = media;
                                break;
                            }
                        } while (c.moveToNext());
                    }
                }
            } catch (Throwable t) {
                // any failure yields no result
            } finally {
                closeQuietly(c);
            }
            return found;
        }
    }

    /**
     * Finds the part after partId within the same media: the lowest-numbered part with a higher
     * number and a non-null fullPath. With checkDependent, it keeps walking forward to the first
     * such part in the Downloaded state, and returns null if there is none. Example: current part
     * 2, then part 3 NotDownloaded and part 4 Downloaded; false returns part 3, true returns part
     * 4.
     */
    public final PartNugget getPart(int partId, boolean checkDependent) throws Exception {
        synchronized (this) {
            Cursor c = null;
            PartNugget nextPart = null;
            PartNugget newSelectedPart = null;
            // The current part is read before the try block, so a failure here propagates without
            // reaching this method's finally. An unknown partId gives an empty PartNugget, whose
            // fields then feed the query arguments below.
            PartNugget currentPart = getPart(Integer.valueOf(partId));
            try {
                this.openWritableDatabase();
                String where = String.format(Locale.US, "%s=? and %s>? and %s is not null", PART_MEDIAID,
                        PART_NUMBER, PART_FULLPATH);
                String[] params = new String[] { currentPart.mediaId.toString(), currentPart.number.toString() };
                c = queryParts(where, params, PART_NUMBER);
                if (c != null) {
                    if (c.moveToFirst()) {
                        nextPart = readPart(c);
                    }
                }

                if (checkDependent) {
                    // skip ahead to the first following part that is already downloaded
                    newSelectedPart = nextPart;
                    if (newSelectedPart != null) {
                        // The loop continues from the row that moveToFirst selected, so it
                        // advances through later parts in ascending number; each step calls
                        // readPart and its download-state lookup.
                        while (newSelectedPart.downloadState != DownloadState.Downloaded && c.moveToNext()) {
                            newSelectedPart = readPart(c);
                        }
                    }
                    nextPart = newSelectedPart;
                    if (nextPart != null) {
                        if (nextPart.downloadState != DownloadState.Downloaded) {
                            nextPart = null;
                        }
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                closeQuietly(c);
            }
            return nextPart;
        }
    }

    /**
     * Has eight slots: six column names for the websiteUrl and nameId tests, then two trailing
     * clauses, which listSources fills with the optional display filter and an empty string.
     */
    private static final String SOURCE_SELECTION_FORMAT = "%s IS NOT NULL and %s != \"\" and %s IS NOT NULL and %s !=? and %s NOT LIKE ? and %s NOT LIKE ? %s %s";
    /**
     * Goes into the seventh slot of the format above when listSources is asked for displayed
     * sources only.
     */
    private static final String SOURCE_SELECTION_DISPLAYONLY = "and %s != 0";
    private static final String SOURCE_ORDERBY = "name COLLATE NOCASE";
    private static final String MEDIA_RECENT_ORDERBY = "recentDate desc";
    /**
     * Titles without an expiration date sort last, because the CASE yields 1 for them and 0
     * otherwise. The rest sort by expirationDate ascending, then by sortTitle ignoring case.
     * Example: A expiring before B, and C with no date, order as A, B, C.
     */
    private static final String MEDIA_EXPIRE_ORDERBY = "case when expirationDate is null then 1 else 0 end,expirationDate,sortTitle COLLATE NOCASE";
    private static final String MEDIA_SORTTITLE_ORDERBY = "sortTitle COLLATE NOCASE";
    private static final String MEDIA_DELETED_ORDERBY = "deletedDate desc";

    /**
     * Upserts a media row keyed by odmId and returns its id, or -1 if no row can be found after
     * the insert. Once the id is known, creators, parts, rights and source are saved in that
     * order.
     */
    public final Integer saveMedia(Media media) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                // The incoming id is reset, so only the odmId lookup below decides between update
                // and insert, and the caller gets back the stored id.
                media.mediaId = -1;
                String[] columns = new String[]{"mediaId"};
                String selection = String.format(Locale.US, "%s=?", "odmId");
                String[] selectionArgs = new String[]{media.odmId};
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
                contentValues.put("acquiredDate", DateParser.format(media.acquiredDate));
                // lastPlayedDate is put only when set, so an update leaves a previously stored
                // date in place, while the other columns are written as given.
                if (media.lastPlayedDate != null) {
                    contentValues.put("lastPlayedDate", DateParser.format(media.lastPlayedDate));
                }
                contentValues.put("deletedDate", DateParser.format(media.deletedDate));
                contentValues.put("lastSyncDate", media.lastSyncDate);
                contentValues.put("thumbnailUrl", media.thumbnailUrl);
                contentValues.put("coverUrl", media.coverUrl);
                contentValues.put("imageFileName", media.imageFileName);
                contentValues.put("thumbnailFileName", media.thumbnailFileName);
                contentValues.put("mediaPath", media.mediaPath);
                contentValues.put("partBaseUrl", media.partBaseUrl);
                contentValues.put("contentType", media.type.toString());
                contentValues.put("contentFormat", media.format.toString());
                contentValues.put("crId", media.crId);
                if (media.mediaId >= 0) {
                    // The update is keyed by odmId, the same selection as the lookup, not by
                    // mediaId.
                    database.update("media", contentValues, selection, selectionArgs);
                } else {
                    database.insert("media", "title", contentValues);
                    // read back the id the insert assigned
                    cursor = database.query("media", columns, selection, selectionArgs, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        media.mediaId = cursor.getInt(cursor.getColumnIndex("mediaId"));
                    }
                }
                // No transaction wraps these steps, so an exception in a later save leaves the
                // media row and the earlier child rows already written. savePartsFromInfo copies
                // the resolved id onto each part before saving it.
                if (media.mediaId >= 0) {
                    this.saveCreators(media.mediaId, media.creators);
                    this.savePartsFromInfo(media);
                    this.saveRights(media);
                    this.saveMediaSource(media);
                }
            }
            finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return media.mediaId;
        }
    }

    /**
     * Lists non-deleted titles of one content type, most recently used first, keeping those that
     * are not expired and have at least one part. Unlike findMediaByType, it does not check
     * availability on the device, and it returns every match rather than the first.
     */
    public final List<MediaNugget> listMediaByType(ContentType contentType) {
        synchronized (this) {
            ArrayList<MediaNugget> arrayList = new ArrayList<MediaNugget>();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.queryMedia(String.format(Locale.US, "%s = ? and %s is null", "contentType", "deletedDate"), new String[]{contentType.name()}, MEDIA_RECENT_ORDERBY);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MediaNugget mediaNugget = this.readMedia(cursor);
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

    /**
     * Chooses the ORDER BY from the sort name: Recent gives recentDate desc, Expiration gives the
     * expiration order, and any other name gives sortTitle. Example: ("Title", true) lists
     * soft-deleted titles by sortTitle, while ("", true) lists them with the newest deletion
     * first.
     */
    public final List<MediaNugget> listMediaSorted(String sortOrder, boolean deleted) throws Exception {
        synchronized (this) {
            Cursor cursor;
            String orderBy;
            // The sort order is dereferenced here, so a null one throws before the later null
            // check is reached. Only an empty string can reach the deleted-date ordering.
            if (sortOrder.equals(SortOrder.Recent.name())) {
                orderBy = MEDIA_RECENT_ORDERBY;
            } else if (sortOrder.equals(SortOrder.Expiration.name())) {
                orderBy = MEDIA_EXPIRE_ORDERBY;
            } else if (deleted && (sortOrder == null || sortOrder.length() == 0)) {
                orderBy = MEDIA_DELETED_ORDERBY;
            } else {
                orderBy = MEDIA_SORTTITLE_ORDERBY;
            }
            ArrayList<MediaNugget> arrayList = new ArrayList<MediaNugget>();
            cursor = null;
            try {
                this.openWritableDatabase();
                // When deleted, only soft-deleted rows are listed; otherwise only live rows. Unlike
                // listMediaByType, expired and partless titles are kept.
                cursor = this.queryMedia(String.format(Locale.US, "%s %s", "deletedDate", deleted ? "IS NOT NULL" : "IS NULL"), null, orderBy);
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

    /**
     * Lists sources with a non-empty websiteUrl and a non-null nameId, excluding the empty nameId
     * and the two fixed nameIds passed as parameters, sorted by name ignoring case. With
     * displayedOnly, sources whose display flag is 0 are also left out.
     */
    public final List<SourceNugget> listSources(boolean displayedOnly) throws Exception {
        synchronized (this) {
            Cursor cursor;
            ArrayList<SourceNugget> arrayList = new ArrayList<SourceNugget>();
            cursor = null;
            try {
                this.openWritableDatabase();
                String displayClause;
                if (displayedOnly) {
                    // When displayedOnly, sources with display flag 0 are left out. Otherwise the
                    // slot is empty and adds no condition.
                    displayClause = String.format(Locale.US, SOURCE_SELECTION_DISPLAYONLY, "display");
                } else {
                    displayClause = "";
                }
                // The format expands to: websiteUrl IS NOT NULL and websiteUrl != "" and nameId IS
                // NOT NULL and nameId !=? and nameId NOT LIKE ? and nameId NOT LIKE ?, followed by
                // the display clause and an empty tail. The two patterns hold no wildcard, so NOT
                // LIKE drops nameIds equal to them, ignoring ASCII case.
                cursor = this.querySource(String.format(Locale.US, SOURCE_SELECTION_FORMAT, "websiteUrl", "websiteUrl", "nameId", "nameId", "nameId", "nameId", displayClause, ""), new String[]{"", "overdrive", "crpreview"}, SOURCE_ORDERBY);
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

    /**
     * Closes the helper, logging rather than throwing any error. Later calls still work, because
     * each one asks getWritableDatabase for a handle, and the platform helper reopens the database
     * after close.
     */
    public final void close() {
        synchronized (this) {
            try {
                dbHelper.close();
            }
            catch (Throwable throwable) {
                ErrorLogger.log(1103, throwable);
            }
            return;
        }
    }

    /**
     * Permanently deletes all MediaMarker bookmarks on one part, bypassing the soft-delete path of
     * deleteBookmark. Errors are logged and swallowed.
     */
    public final void deleteMarker(int partId) {
        synchronized (this) {
            try {
                this.openWritableDatabase();
                String selection = String.format(Locale.US, "%s=? and %s=?", "partId", "type");
                int ordinal = BookmarkType.MediaMarker.ordinal();
                database.delete("bookmark", selection, new String[]{String.valueOf(partId), String.valueOf(ordinal)});
            }
            catch (Exception exception) {
                ErrorLogger.log(1084, exception);
            }
            return;
        }
    }

    /**
     * Updates the row with the nugget's bookmarkId, or inserts a new row when that id is -1; an
     * inserted row's id is not written back to the nugget. A null createdDate is replaced on the
     * passed object itself, so the caller sees the new date afterwards.
     */
    public final void saveBookmark(BookmarkNugget bookmarkNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                if (bookmarkNugget.createdDate == null) {
                    bookmarkNugget.createdDate = new Date();
                }
                float storedPosition = bookmarkNugget.position;
                // eBook positions are stored scaled by 10000
                if (bookmarkNugget.contentType != null && bookmarkNugget.contentType.equals(ContentType.eBook)) {
                    // Math.round on a float returns an int, and halves round upward. Example: a
                    // position of 0.0421 is stored as 421.
                    storedPosition = Math.round(bookmarkNugget.position * 10000.0f);
                }
                this.openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("mediaId", bookmarkNugget.mediaId);
                contentValues.put("partId", bookmarkNugget.partId);
                contentValues.put("partNumber", bookmarkNugget.partNumber);
                contentValues.put("position", Float.valueOf(storedPosition));
                contentValues.put("name", bookmarkNugget.name);
                contentValues.put("type", Integer.valueOf(bookmarkNugget.type.ordinal()));
                contentValues.put("createdDate", DateParser.format(bookmarkNugget.createdDate));
                contentValues.put("oneId", bookmarkNugget.oneId);
                contentValues.put("isSynced", Integer.valueOf(bookmarkNugget.isSynced ? 1 : 0));
                contentValues.put("isDeleted", Integer.valueOf(bookmarkNugget.isDeleted ? 1 : 0));
                contentValues.put("version", Integer.valueOf(bookmarkNugget.version ? 1 : 0));
                // bookmarkId is unboxed here, so a null id throws; new bookmarks must carry -1.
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

    /**
     * Inserts a checkout when id is -1 and otherwise updates the row with that id; a missing
     * checkoutDate is set to now on the nugget itself. type and format are stored by name(), and
     * getBookshelf reads them back with valueOf, so both must be non-null here.
     */
    public final void saveBookshelf(BookshelfNugget bookshelfNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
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
                contentValues.put("checkoutDate", DateParser.format(bookshelfNugget.checkoutDate));
                contentValues.put("expirationDate", DateParser.format(bookshelfNugget.expirationDate));
                contentValues.put("creatorName", bookshelfNugget.creatorName);
                contentValues.put("isFormatLocked", Integer.valueOf(bookshelfNugget.formatLocked ? 1 : 0));
                contentValues.put("isReturnable", Integer.valueOf(bookshelfNugget.returnable ? 1 : 0));
                contentValues.put("contentType", bookshelfNugget.type.name());
                contentValues.put("contentFormat", bookshelfNugget.format.name());
                contentValues.put("coverUrl", bookshelfNugget.coverUrl);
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

    // Local SQLite store for media rights, parts, sources, downloads and bookmarks.
    public final void saveRights(Media mediaNugget) throws Exception {
        // Upserts the media's rights row keyed by mediaId; media without rights leave the table
        // untouched. The license is encrypted with the media's odmId before storage, and
        // readRights and getLicense decrypt with the odmId that getOdmId returns for that media,
        // so the two must match.
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                if (mediaNugget.rights != null) {
                    String license = RightsHelper.encryptContent(mediaNugget.odmId, mediaNugget.rights.license);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("mediaId", mediaNugget.mediaId);
                    contentValues.put("playOnPC", mediaNugget.rights.playOnPC);
                    contentValues.put("playOnPCCount", mediaNugget.rights.playOnPCCount);
                    contentValues.put("burnToCD", mediaNugget.rights.burnToCD);
                    contentValues.put("burnToCDCount", mediaNugget.rights.burnToCDCount);
                    contentValues.put("transferCount", mediaNugget.rights.transferCount);
                    contentValues.put("playOnPM", mediaNugget.rights.playOnPM);
                    contentValues.put("transferToSDMI", mediaNugget.rights.transferToSDMI);
                    contentValues.put("transferToNonSDMI", mediaNugget.rights.transferToNonSDMI);
                    contentValues.put("hash", mediaNugget.rights.hash);
                    contentValues.put("hash2", mediaNugget.rights.hash2);
                    contentValues.put("license", license);
                    contentValues.put("licenseAcquisitionUrl", mediaNugget.rights.licenseAcquisitionUrl);
                    // expirationDate is put only when present, so an update keeps an older stored
                    // expiration when the new rights have none.
                    if (mediaNugget.rights.expirationDate != null) {
                        contentValues.put("expirationDate", DateParser.format(mediaNugget.rights.expirationDate));
                    }
                    contentValues.put("isConvertToAppleDevice", mediaNugget.rights.isConvertToAppleDevice);
                    contentValues.put("isCollaborativePlay", mediaNugget.rights.isCollaborativePlay);
                    contentValues.put("isPublicPerformance", mediaNugget.rights.isPublicPerformance);
                    contentValues.put("earlyReturnUrl", mediaNugget.rights.earlyReturnUrl);
                    contentValues.put("notifyUrl", mediaNugget.rights.notifyUrl);
                    contentValues.put("transactionId", mediaNugget.rights.transactionId);
                    contentValues.put("watchExp", mediaNugget.rights.watchExp);
                    contentValues.put("watchExpHours", mediaNugget.rights.watchExpHours);
                    String selection = String.format(Locale.US, "%s=?", new Object[]{"mediaId"});
                    String[] selectionArgs = new String[]{mediaNugget.mediaId.toString()};
                    // Only the existence of a row matters here; the queried rightsId is not read.
                    cursor = this.database.query("rights", new String[]{"rightsId"}, selection, selectionArgs, null, null, null, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        this.database.insert("rights", "mediaId", contentValues);
                    } else {
                        this.database.update("rights", contentValues, selection, selectionArgs);
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Upserts a part keyed by mediaId and number. partId is not among the values, so an update
     * keeps the row's existing partId. mediaId and number are dereferenced for the arguments, so
     * both must be set; savePartsFromInfo sets mediaId.
     */
    public final void savePart(PartNugget partNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("mediaId", partNugget.mediaId);
                contentValues.put("number", partNugget.number);
                contentValues.put("name", partNugget.name);
                contentValues.put("length", partNugget.length);
                contentValues.put("size", partNugget.size);
                contentValues.put("url", partNugget.url);
                contentValues.put("fullPath", partNugget.fullPath);
                String selection = String.format(Locale.US, "%s=? and %s=?", new Object[]{"mediaId", "number"});
                String[] selectionArgs = new String[]{partNugget.mediaId.toString(), partNugget.number.toString()};
                cursor = this.database.query("part", new String[]{"partId"}, selection, selectionArgs, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    this.database.insert("part", "name", contentValues);
                } else {
                    this.database.update("part", contentValues, selection, selectionArgs);
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Upserts a source keyed by nameId. When a row matches, its sourceId is copied onto the nugget
     * and the row is updated. Otherwise the nugget must arrive with a negative sourceId to reach
     * the insert, after which the new id is read back and isNew is set. A non-negative sourceId
     * without a matching row goes to the update branch, which then matches no row.
     */
    public final void saveSource(SourceNugget sourceNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                if (sourceNugget != null) {
                    String[] columns = new String[]{"sourceId"};
                    // LIKE makes the match case-insensitive for ASCII letters, and a % or _ in
                    // nameId acts as a wildcard; getSourceByName and isDisplayed use exact
                    // equality instead.
                    String selection = String.format(Locale.US, "%s LIKE ?", new Object[]{"nameId"});
                    String[] selectionArgs = new String[]{sourceNugget.nameId};
                    cursor = this.database.query("source", columns, selection, selectionArgs, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            sourceNugget.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                        }
                    }
                    cursor.close();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("nameId", sourceNugget.nameId);
                    contentValues.put("display", Integer.valueOf(sourceNugget.display ? 1 : 0));
                    contentValues.put("isLibrary", Integer.valueOf(sourceNugget.isLibrary ? 1 : 0));
                    contentValues.put("name", sourceNugget.name);
                    contentValues.put("description", sourceNugget.description);
                    contentValues.put("websiteUrl", sourceNugget.websiteUrl);
                    contentValues.put("bannerUrl", sourceNugget.bannerUrl);
                    contentValues.put("bannerPath", sourceNugget.bannerPath);
                    contentValues.put("visitDate", DateParser.format(sourceNugget.visitDate));
                    if (sourceNugget.sourceId.intValue() >= 0) {
                        this.database.update("source", contentValues, selection, selectionArgs);
                    } else {
                        this.database.insert("source", "name", contentValues);
                        // read back the id assigned to the new row
                        cursor = this.database.query("source", columns, selection, selectionArgs, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            sourceNugget.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                        }
                        // isNew is set only on this insert path; an updated source keeps whatever
                        // value the nugget carried.
                        sourceNugget.isNew = true;
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Removes one part from the download queue, logging rather than throwing errors. Other parts
     * keep their priorities, so the remaining sequence may have gaps.
     */
    public final void deleteDownload(Integer partId) {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"partId"});
                String partIdText = partId.toString();
                this.database.delete("download", selection, new String[]{partIdText});
            } catch (Exception e) {
                ErrorLogger.log(1082, e);
            }
        }
    }

    /**
     * Queues a part behind every other queued part. Example: with priorities 0, 1 and 4 queued,
     * the new part gets 5; with an empty queue it gets 0. A part already queued is updated with
     * the new priority, which moves it to the back.
     */
    public final void saveDownload(Integer mediaId, Integer partId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // The LIMIT rides inside the orderBy argument, so the cursor holds at most the
                // single highest-priority row.
                cursor = queryDownloads(null, null, "priority DESC LIMIT 1");
                // new downloads go after the one with the highest priority
                Integer priority = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("priority")) + 1 : 0;
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("partId", partId);
                contentValues.put("mediaId", mediaId);
                contentValues.put("priority", priority);
                String selection = String.format(Locale.US, "%s=?", new Object[]{"partId"});
                String[] selectionArgs = new String[]{partId.toString()};
                // The existence check uses partId alone, so re-queuing a part rewrites its single
                // row's mediaId and priority instead of adding another.
                cursor = this.database.query("download", new String[]{"partId"}, selection, selectionArgs, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    this.database.insert("download", "priority", contentValues);
                } else {
                    this.database.update("download", contentValues, selection, selectionArgs);
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * The description is stored through updateMediaColumn, so a negative mediaId does nothing.
     */
    public final void updateMediaDescription(Integer mediaId, String description) throws Exception {
        synchronized (this) {
            updateMediaColumn(mediaId, "description", description);
        }
    }

    /**
     * Writes one text column of one media row. The column name becomes part of the UPDATE
     * statement, so callers pass fixed names such as description or deletedDate. A negative
     * mediaId does nothing, and a null one throws at toString.
     */
    public final void updateMediaColumn(Integer mediaId, String column, String value) throws Exception {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"mediaId"});
                String mediaIdText = mediaId.toString();
                ContentValues contentValues = new ContentValues();
                contentValues.put(column, value);
                if (mediaId.intValue() >= 0) {
                    this.database.update("media", contentValues, selection, new String[]{mediaIdText});
                }
            } finally {
                closeQuietly(null);
            }
        }
    }

    /**
     * With permanently, the row is deleted outright. Otherwise it is kept with isDeleted 1 and
     * isSynced 0, which hides it from getBookmark and from the default getBookmarksByState query,
     * while the unsynced queries still find it. Errors are logged and swallowed.
     */
    public final void deleteBookmark(Integer bookmarkId, boolean permanently) {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"bookmarkId"});
                String[] selectionArgs = new String[]{bookmarkId.toString()};
                if (permanently) {
                    this.database.delete("bookmark", selection, selectionArgs);
                } else {
                    // soft delete, left for the next sync to remove
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("isDeleted", Integer.valueOf(1));
                    contentValues.put("isSynced", Integer.valueOf(0));
                    this.database.update("bookmark", contentValues, selection, selectionArgs);
                }
            } catch (Exception e) {
                ErrorLogger.log(1079, e);
            }
        }
    }

    // Bookmark, part and media queries over the local media database.

    public final void savePartsFromInfo(Media media) throws Exception {
        // Copies the media id onto every part, overwriting whatever the part held, and upserts
        // each one. Parts no longer in the list keep their rows, and a null parts list throws.
        synchronized (this) {
            for (PartNugget part : media.parts) {
                part.mediaId = media.mediaId;
                savePart(part);
            }
        }
    }

    /**
     * Formats the nugget's lastPlayedDate with DateParser and stores it through updateMediaColumn,
     * keyed by the nugget's mediaId.
     */
    public final void updateLastPlayedDate(MediaNugget media) throws Exception {
        synchronized (this) {
            updateMediaColumn(media.mediaId, "lastPlayedDate", DateParser.format(media.lastPlayedDate));
        }
    }

    /**
     * The sync time is stored as the caller's string without going through DateParser, matching
     * readMedia, which reads lastSyncDate back as a plain string.
     */
    public final void updateLastSyncTime(Integer mediaId, String lastSyncDate) throws Exception {
        synchronized (this) {
            updateMediaColumn(mediaId, "lastSyncDate", lastSyncDate);
        }
    }

    /**
     * Counts the media's marker bookmarks that lie after the given bookmark: in a later part, or
     * in the same part at a greater position. The query already limits rows to the same or later
     * parts, and the loop then drops same-part rows at or before the position. Returns 0 for a
     * null bookmark.
     */
    public final int countBookmarksAfter(BookmarkNugget bookmark) throws Exception {
        synchronized (this) {
            int count = 0;
            Cursor cursor = null;
            try {
                if (bookmark != null) {
                    openWritableDatabase();
                    cursor = queryBookmarks(String.format(Locale.US, "%s=? and %s>=? and %s=?", "mediaId", "partNumber", "type"),
                            new String[]{
                                    bookmark.mediaId.toString(),
                                    bookmark.partNumber.toString(),
                                    String.valueOf(BookmarkType.MediaMarker.ordinal()),
                            }, "bookmarkId");
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            // Stored positions are read as ints and compared with the bookmark's
                            // float position. Example: a bookmark at part 2, position 30.5,
                            // checked against markers (2, 30), (2, 31) and (3, 0) gives a count of
                            // 2, because 30.5 < 30 fails.
                            int position = cursor.getInt(cursor.getColumnIndex("position"));
                            int partNumber = cursor.getInt(cursor.getColumnIndex("partNumber"));

                            if (bookmark != null) {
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

    /**
     * Sums the length of the media's parts numbered up to and including partNumber. Example:
     * lengths 100, 200 and 300 for parts 1 to 3, with partNumber 2, give 300. Any error returns 0,
     * and both ids are written into the SQL text as decimal strings rather than bound.
     */
    public final int sumPartLengths(Integer mediaId, Integer partNumber) {
        Cursor cursor;
        synchronized (this) {
            int sum = 0;
            cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Newest Furthest bookmark of the media; a negative mediaId searches all media, as in
     * getBookmark.
     */
    public final BookmarkNugget getFurthestBookmark(Integer mediaId) throws Exception {
        BookmarkNugget bookmark;
        synchronized (this) {
            bookmark = getBookmark(mediaId, BookmarkType.Furthest);
        }
        return bookmark;
    }

    /**
     * Counts the media's User bookmarks by the cursor's row count. isDeleted is not filtered, so
     * soft-deleted bookmarks are included.
     */
    public final Integer getUserBookmarkCount(int mediaId) throws Exception {
        Cursor cursor;
        synchronized (this) {
            Integer count = 0;
            cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Returns the ids of the media's bookmarks of the given type, newest first by createdDate,
     * without the newest one. Example: ids 9, 7 and 4 in that order give 7 and 4, and a single
     * bookmark gives an empty list.
     */
    public final List<Integer> getBookmarkIds(Integer mediaId, BookmarkType type) throws Exception {
        Cursor cursor;
        synchronized (this) {
            List<Integer> ids = new ArrayList<>();
            cursor = null;
            try {
                openWritableDatabase();
                // A mediaId of 0 or less returns an empty list without querying.
                if (mediaId > 0) {
                    cursor = queryBookmarks(String.format(Locale.US, "%s=? AND %s=?", "mediaId", "type"),
                            new String[]{
                                    mediaId.toString(),
                                    String.valueOf(type.ordinal())
                            }, "createdDate DESC");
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

    /**
     * Substring search over titles, soft-deleted media included, ordered by title ignoring case.
     * LIKE ignores ASCII case, and a % or _ in the search text acts as a wildcard. Errors return
     * the titles read so far.
     */
    public final List<MediaNugget> searchMediaByTitle(String title) {
        Cursor cursor;
        synchronized (this) {
            List<MediaNugget> mediaList = new ArrayList<>();
            cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * The stored library checkouts, oldest checkout first; on a read error those read so far.
     */
    public final List<BookshelfNugget> getBookshelf() {
        synchronized (this) {
            List<BookshelfNugget> items = new ArrayList<BookshelfNugget>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                cursor = database.query("bookshelf", null, null, null, null, null, "checkoutDate");
                // The query returns a cursor positioned before the first row, so moveToNext visits
                // every row, starting with the first.
                while (cursor.moveToNext()) {
                    BookshelfNugget item = new BookshelfNugget();
                    item.id = cursor.getInt(cursor.getColumnIndex("id"));
                    item.titleId = cursor.getString(cursor.getColumnIndex("titleId"));
                    item.cardId = cursor.getInt(cursor.getColumnIndex("cardId"));
                    item.crId = cursor.getString(cursor.getColumnIndex("crId"));
                    item.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.creatorName = cursor.getString(cursor.getColumnIndex("creatorName"));
                    item.checkoutDate = DateParser.tryParse(cursor.getString(cursor.getColumnIndex("checkoutDate")));
                    item.expirationDate = DateParser.tryParse(cursor.getString(cursor.getColumnIndex("expirationDate")));
                    item.formatLocked = cursor.getInt(cursor.getColumnIndex("isFormatLocked")) == 1;
                    item.returnable = cursor.getInt(cursor.getColumnIndex("isReturnable")) == 1;
                    // An unknown type or format name makes valueOf throw, which ends the loop; the
                    // error is logged and the items read so far are returned.
                    item.type = ContentType.valueOf(cursor.getString(cursor.getColumnIndex("contentType")));
                    item.format = ContentFormat.valueOf(cursor.getString(cursor.getColumnIndex("contentFormat")));
                    item.coverUrl = cursor.getString(cursor.getColumnIndex("coverUrl"));
                    items.add(item);
                }
            } catch (Exception exception) {
                ErrorLogger.log(11081, exception);
            } finally {
                MediaDatabase.closeQuietly(cursor);
            }
            return items;
        }
    }

    /**
     * Deletes every bookshelf row, logging and swallowing any error.
     */
    public final void clearBookshelf() {
        synchronized (this) {
            try {
                openWritableDatabase();
                database.delete("bookshelf", null, null);
            } catch (Exception exception) {
                ErrorLogger.log(11080, exception);
            }
        }
    }

    /**
     * In both modes, the media's download queue rows are removed first. With delete true, the
     * media is only stamped with the current deletedDate, keeping its parts, rights and bookmarks.
     * With delete false, the media, part, creator and rights rows and all its bookmarks are
     * removed outright. The source row is kept either way.
     */
    public final void setMediaDeleted(Integer mediaId, boolean delete) {
        synchronized (this) {
            deleteDownloads(mediaId);
            if (delete) {
                try {
                    updateMediaColumn(mediaId, "deletedDate", DateParser.format(new Date()));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    openWritableDatabase();
                    String whereClause = String.format(Locale.US, "%s=?", "mediaId");
                    String[] whereArgs = new String[]{mediaId.toString()};
                    // The media row goes first, then its children; all four deletes share one try,
                    // so a failure in one skips the rest.
                    database.delete("media", whereClause, whereArgs);
                    database.delete("part", whereClause, whereArgs);
                    database.delete("creator", whereClause, whereArgs);
                    database.delete("rights", whereClause, whereArgs);
                    deleteBookmarks(mediaId);
                } catch (Exception exception) {
                    ErrorLogger.log(1085, exception);
                }
            }
        }
    }

    /**
     * Newest Last bookmark of the media; getResumePosition makes the same lookup with -1 to search
     * across all media.
     */
    public final BookmarkNugget getLastBookmark(Integer mediaId) throws Exception {
        BookmarkNugget bookmark;
        synchronized (this) {
            bookmark = getBookmark(mediaId, BookmarkType.Last);
        }
        return bookmark;
    }

    /**
     * Finds the nearest earlier part of the same media that has a fullPath and is Downloaded.
     * Example: from part 5, with part 4 NotDownloaded and part 3 Downloaded, it returns part 3. A
     * negative partId returns null without querying.
     */
    public final PartNugget getPreviousDownloadedPart(int partId) throws Exception {
        PartNugget resultPart;
        Cursor cursor;
        synchronized (this) {
            resultPart = null;
            cursor = null;
            try {
                if (partId >= 0) {
                    PartNugget currentPart = getPart(Integer.valueOf(partId));
                    openWritableDatabase();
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
                        // part is Downloaded, there is none to return.
                        while (resultPart.downloadState != DownloadState.Downloaded && cursor.moveToNext()) {
                            resultPart = readPart(cursor);
                        }
                        if (resultPart.downloadState != DownloadState.Downloaded) resultPart = null;
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
            return resultPart;
        }
    }

    /**
     * Derives a part's state from two facts: whether a download queue row exists for it, and
     * whether its file exists. The method is not synchronized itself; isQueued takes the lock for
     * its query.
     */
    public final DownloadState getDownloadStatus(Integer partId, String filePath) {
        boolean queued = false;
        DownloadState state = DownloadState.NotDownloaded;
        // A failed download lookup is treated as not queued rather than an error.
        try {
            queued = isQueued(partId);
        } catch (Exception ignored) {
        }
        boolean fileExists = false;
        // The file is checked only for a non-empty path that contains a dot; a path such as
        // "/data/part1" is treated as missing without a file-system call.
        if (filePath != null && filePath.length() > 0 && filePath.contains(".")) {
            fileExists = new File(filePath).exists();
        }
        // A queued part with its file gives Downloading, a queued part without the file gives
        // PendingDownload, the file alone gives Downloaded, and neither gives NotDownloaded.
        if (fileExists && queued) {
            return DownloadState.Downloading;
        } else if (!(!fileExists && queued)) {
            if (!(!fileExists || queued)) {
                return DownloadState.Downloaded;
            }
            return state;
        } else {
            return DownloadState.PendingDownload;
        }
    }

    /**
     * By default, returns the media's User bookmarks that are not soft-deleted. With unsyncedOnly,
     * it returns the media's User bookmarks with isSynced 0, soft-deleted ones included. Both
     * lists are newest first by createdDate.
     */
    public final List<BookmarkNugget> getBookmarksByState(Integer mediaId, boolean unsyncedOnly) throws Exception {
        Cursor cursor;
        synchronized (this) {
            List<BookmarkNugget> list = new ArrayList<>();
            cursor = null;
            try {
                openWritableDatabase();
                String whereClause = String.format(Locale.US, "%s=? and %s=? and %s=?", "mediaId", "type", "isDeleted");
                String[] queryArgs = new String[]{mediaId.toString(), String.valueOf(BookmarkType.User.ordinal()), "0"};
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

    /**
     * Open read-write access to the local database
     *
     */
     public final void openWritableDatabase() throws Exception {
        // Called at the start of nearly every method, and again by the nested helpers; each call
        // stores the helper's handle in the database field. Failures are logged and rethrown
        // unchanged.
        synchronized (this) {
            try {
                database = dbHelper.getWritableDatabase();
            }
            catch (Exception e) {
                ErrorLogger.log(1000, e);
                throw e;
            }
        }
    }

    /**
     * Whether the media with the given ODM ID is marked as deleted in the local DB
     *
     */
     public final boolean isDeleted(String odmId) {
        // A media counts as deleted only when its row exists and deletedDate is non-empty; an
        // unknown odmId gives false, and so does an empty deletedDate string.
        boolean deleted = false;
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "odmId");

                mediaCursor = queryMedia(sqlWhere, new String[]{odmId}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
                    String deletedDate = mediaCursor.getString(
                            mediaCursor.getColumnIndex("deletedDate"));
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
        // Looks up a single bookmark by its id, soft-deleted or not, and returns null when no row
        // matches. It differs from getBookmark(Integer, BookmarkType) only in its parameters.
        BookmarkNugget bookmarkNugget = null;
        Cursor bookmarkCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "bookmarkId");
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
        // Returns the mediaPath of the non-deleted media with this odmId. No match gives the empty
        // string, while a matching row with a null mediaPath gives null.
        String mediaPath = "";
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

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
        // Stores the helper's readable handle in the shared field; the next openWritableDatabase
        // call, which every query helper here makes first, replaces it again.
        synchronized (this) {
            try {
                database = dbHelper.getReadableDatabase();
            }
            catch (Exception e) {
                ErrorLogger.log(1110, e);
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
        // Keeps the recordCount soft-deleted media with the newest deletedDate and deletes the
        // other soft-deleted ones; live media are untouched. It then removes bookmark, creator,
        // download, part and rights rows whose mediaId no longer exists in media. Example: with
        // recordCount 2 and three soft-deleted titles, the one deleted earliest goes, along with
        // its child rows.
        synchronized (this) {
            Cursor mediaCursor = null;
            try {
                openWritableDatabase();

                String sqlString = "";
                String sqlFormat;

                // TABLE: Media
                try {
                    // A recordCount of 0 makes the subquery empty, so every soft-deleted media is
                    // removed. SQLite treats a negative LIMIT as no limit, so a negative count
                    // removes none.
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
                    // Child rows with a NULL mediaId survive, because NULL NOT IN (...) is NULL
                    // rather than true. Each statement has its own try, so one failure does not
                    // stop the later cleanups.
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
        // Exact nameId match, unlike the LIKE used by saveSource. Returns null when no row
        // matches, and the first row SQLite returns when several do.
        SourceNugget sourceNugget = null;
        Cursor sourceCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "nameId");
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
        // Returns the media's stored contentFormat as an enum, or null when the media id is
        // unknown; an unrecognised name makes valueOf throw.
        ContentFormat contentFormat = null;
        Cursor mediaCursor = null;
        synchronized (this) {
            try {
                openWritableDatabase();

                String sqlWhere = String.format(Locale.US, "%s=?", "mediaId");
                mediaCursor = queryMedia(sqlWhere, new String[]{mediaId.toString()}, null);
                if (mediaCursor != null && mediaCursor.moveToFirst()) {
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
        // Collects every media id in view_media, soft-deleted media included, in the order SQLite
        // returns them.
        Cursor mediaCursor = null;
        ArrayList<Integer> idList;
        synchronized (this) {
            try {
                openWritableDatabase();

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
        // Same lookup as getContentFormat, reading contentType instead.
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
        // Unlike listMediaSorted with the Recent order, no deletedDate filter applies here, so
        // soft-deleted titles appear too; each row is fully built with its nested lookups.
        Cursor mediaCursor = null;
        List<MediaNugget> mediaList;
        synchronized (this) {
            try {
                openWritableDatabase();

                mediaList = new ArrayList<MediaNugget>();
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
        // The argument is compared with the nameId column. The return inside the try still runs
        // the finally block, so the cursor is closed.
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
                    return (display != 0); // "false" if zero, otherwise true
                }

            } catch (Exception e) {
                throw e; // Bubble up
            } finally {
                closeQuietly(sourceCursor);
            }
        }
        return false; // Catch-all for all cases above
    }

    /**
     * Obtain the displayed library SourceNugget, most recently visited first
     *
     */
     public final SourceNugget getLibrarySource() throws Exception {
        // Among sources flagged as both library and displayed, the most recently visited wins;
        // among equal visit dates, the highest sourceId wins.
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
                String[] sqlParams = new String[] {"1", "1"};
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

    // Lookups for licenses, descriptions, titles, bookmarks, parts and expired media, plus a few
    // single-value queries. Every lookup closes its cursor, also when it fails.


    public final boolean hasMediaPath(String mediaPath) throws Exception {
        // Tells whether any media row, soft-deleted or not, has a mediaPath containing the given
        // directory. A trailing slash is added first, so "/a/b" becomes the pattern %/a/b/%, which
        // matches "/a/b/c" but not "/a/bc".
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                String locPath = mediaPath;
                if (!mediaPath.endsWith("/")) {
                    locPath = mediaPath + "/";
                }
                cursor = queryMedia(String.format(Locale.US, "%s LIKE ?", new Object[]{"mediaPath"}), new String[]{"%" + locPath.toString() + "%"}, null);
                if (cursor != null) {
                    boolean rc = cursor.moveToFirst();
                    closeQuietly(cursor);
                    return rc;
                }
                closeQuietly(cursor);
                return false;
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
    }

    /**
     * Returns the media's description: the empty string when the id is unknown, or null when the
     * row's description is null.
     */
    public final String getDescription(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Selects bookmarks with isSynced 0 whose type is User or Last, in ascending bookmarkId order.
     * Soft-deleted ones are included, so a soft delete made by deleteBookmark appears in the
     * result.
     */
    public final List<BookmarkNugget> getSyncedBookmarks() throws Exception {
        List<BookmarkNugget> syncedBookmarks;
        synchronized (this) {
            syncedBookmarks = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
                Cursor queryBookmarks = queryBookmarks(String.format(Locale.US, "%s=? AND (%s=? OR %s=?)", new Object[]{"isSynced", "type", "type"}), new String[]{"0", String.valueOf(BookmarkType.User.ordinal()), String.valueOf(BookmarkType.Last.ordinal())}, String.format(Locale.US, "%s", new Object[]{"bookmarkId"}));
                if (queryBookmarks != null) {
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
                // On success the cursor is closed here; with no finally block, the catch closes it
                // on failure.
                closeQuietly(queryBookmarks);
            } catch (Throwable th) {
                closeQuietly(cursor);
                throw th;
            }
        }
        return syncedBookmarks;
    }

    /**
     * Runs the count statement defined in OmcDatabaseHelper and returns the first column of its
     * first row, or 0 when it yields no row.
     */
    public final Integer getBookmarkCount() throws Exception {
        Integer bookmarkCount;
        synchronized (this) {
            Cursor countCursor = null;
            try {
                openWritableDatabase();
                bookmarkCount = 0;
                countCursor = database.rawQuery(OmcDatabaseHelper.bookmarkCountQuery, null);
                if (countCursor != null && countCursor.moveToFirst()) {
                    bookmarkCount = Integer.valueOf(countCursor.getInt(0));
                }
                closeQuietly(countCursor);
            } catch (Throwable th) {
                closeQuietly(countCursor);
                throw th;
            }
        }
        return bookmarkCount;
    }

    /**
     * Returns the id of the media that owns the part, or -1 when the part id is unknown.
     */
    public final Integer getMediaIdForPart(Integer partId) throws Exception {
        synchronized (this) {
            Cursor partsQueryCursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Returns the part ids in the download queue in ascending priority, so the part that
     * saveDownload queued earliest comes first.
     */
    public final List<Integer> getPartIds() throws Exception {
        List<Integer> partIds;
        synchronized (this) {
            partIds = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Returns the media's MediaMarker bookmarks in ascending bookmarkId order, soft-deleted ones
     * included.
     */
    public final List<BookmarkNugget> getMediaBookmarks(Integer mediaId) throws Exception {
        List<BookmarkNugget> mediaBookmarks;
        synchronized (this) {
            mediaBookmarks = new ArrayList<>();
            Cursor cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Decrypts the stored license with the media's odmId, and returns the empty string when the
     * media has no rights row. getOdmId runs a second query while the rights cursor is still open.
     */
    public final String getLicense(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                String rights = "";
                cursor = queryRights(String.format(Locale.US, "%s=?", new Object[]{"mediaId"}), new String[]{mediaId.toString()});
                if (cursor != null && cursor.moveToFirst()) {
                    String license = cursor.getString(cursor.getColumnIndex("license"));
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

    /**
     * Returns the media's partBaseUrl, or the empty string when the id is unknown; the return
     * value is computed before the finally block closes the cursor.
     */
    public final String getDownloadUrl(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                cursor = queryMedia(String.format(Locale.US, "%s=?", "mediaId"), new String[]{mediaId.toString()}, null);
                return cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("partBaseUrl")) : "";
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * With no such source the caller gets an empty SourceNugget, as from getSourceForMedia.
     */
    public final SourceNugget getSourceById(Integer sourceId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                cursor = querySource(String.format(Locale.US, "%s=?", "sourceId"), new String[]{sourceId.toString()}, null);
                return cursor != null && cursor.moveToFirst() ? readSource(cursor) : new SourceNugget();
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Rebuilds the database file to reclaim space from deleted rows. SQLite refuses VACUUM inside
     * an open transaction, and on a large file the statement runs while this instance's lock is
     * held.
     */
    public final void vacuum() throws Exception {
        synchronized (this) {
            openWritableDatabase();
            database.execSQL("VACUUM");
        }
    }

    /**
     * Returns the media's title: the empty string for an unknown id, or null for a row whose title
     * is null.
     */
    public final String getTitle(Integer mediaId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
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

    /**
     * Collects the ids of non-deleted media whose expirationDate is before now. Rows with a null
     * expirationDate are not returned, since comparing NULL yields NULL.
     */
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
                // DateParser.format produces.
                String[] strArr = {DateParser.format(new Date())};
                Cursor queryMedia = queryMedia(String.format(Locale.US, "%s IS NULL and %s<?", objArr), strArr, null);
                if (queryMedia != null) {
                    cursor = queryMedia;
                    if (queryMedia.moveToFirst()) {
                        while (true) {
                            // Column 0 of the queryMedia projection is mediaId, so the id is read
                            // by position.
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

    public final Integer getMediaCount() throws Exception {
        Integer mediaCount;
        synchronized (this) {
            Cursor countCursor = null;
            try {
                openWritableDatabase();
                // 0 is returned when the query yields no row, as in getBookmarkCount.
                mediaCount = 0;
                countCursor = database.rawQuery(OmcDatabaseHelper.mediaCountQuery, null);
                if (countCursor != null && countCursor.moveToFirst()) {
                    mediaCount = Integer.valueOf(countCursor.getInt(0));
                }
                closeQuietly(countCursor);
            } catch (Throwable th) {
                closeQuietly(countCursor);
                throw th;
            }
        }
        return mediaCount;
    }

    
    /**
     * Returns the MediaMarker bookmarks on one part in ascending bookmarkId order; deleteMarker
     * removes this same set.
     */
    public final List<BookmarkNugget> getMarkerBookmarks(final Integer partId) throws Exception
    {
        ArrayList<BookmarkNugget> markers;
        synchronized (this) {
            markers = new ArrayList<BookmarkNugget>();
            Cursor bookmarkCursor = null;
            try {
                this.openWritableDatabase();
                bookmarkCursor = this.queryBookmarks(String.format(Locale.US, "%s=? and %s=?", "partId", "type"), new String[] { partId.toString(), String.valueOf(BookmarkType.MediaMarker.ordinal()) }, "bookmarkId");
                if (bookmarkCursor != null && bookmarkCursor.moveToFirst()) {
                    do {
                        markers.add(this.readBookmark(bookmarkCursor));
                    } while (bookmarkCursor.moveToNext());
                }
            }
            finally {
                closeQuietly(bookmarkCursor);
            }
        }
        return markers;
    }
    
    /**
     * Returns the media's decrypted rights, or an empty RightsNugget when none are stored, so the
     * result is not null and readMedia can assign it without a check.
     */
    public final RightsNugget getRights(final Integer mediaId) throws Exception {
        synchronized (this) {
            final RightsNugget retVal = new RightsNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query;
                cursor = (query = this.queryRights(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }));
                if (query != null && query.moveToFirst()) {
                    return this.readRights(query);
                }
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    /**
     * Runs OmcDatabaseHelper's deleted-media count statement, returning 0 when it yields no row.
     */
    public final Integer getDeletedMediaCount() throws Exception {
        synchronized (this) {
            Integer result = 0;
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.database.rawQuery(OmcDatabaseHelper.deletedMediaCountQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return result;
        }
    }
    
    /**
     * Returns null for an unknown id, unlike getPart, getRights and getSourceById, which return
     * empty nuggets; getResumePosition dereferences the result directly.
     */
    public final MediaNugget getMedia(final Integer mediaId) throws Exception {
        MediaNugget mediaNugget = null;
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.queryMedia(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mediaNugget = this.readMedia(cursor);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return mediaNugget;
        }
    }
    
    /**
     * Runs OmcDatabaseHelper's source count statement, returning 0 when it yields no row.
     */
    public final Integer getSourceCount() throws Exception {
        synchronized (this) {
            Integer result = 0;
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.database.rawQuery(OmcDatabaseHelper.sourceCountQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return result;
        }
    }
    
    /**
     * Returns an empty PartNugget for an unknown part id. Callers holding an int use
     * Integer.valueOf to reach this method rather than getPart(int, boolean).
     */
    public final PartNugget getPart(final Integer partId) throws Exception {
        synchronized (this) {
            final PartNugget retVal = new PartNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.queryParts(String.format(Locale.US, "%s=?", "partId"), new String[] { partId.toString() }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return this.readPart(cursor);
                }
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    // Multiplies the stored position of every eBook bookmark by ten and saves it back.
    public final void scaleEBookBookmarks() throws Exception {
        // Trace: a stored 1234 reads back as 0.1234, becomes 1.234 here, and saveBookmark stores
        // round(12340.0) = 12340. Each run multiplies again, so repeated calls compound. The
        // method has no synchronized block of its own, so other threads can act between rows,
        // while each helper call takes the lock.
        Cursor cursor = null;
        try {
            this.openWritableDatabase();
            cursor = this.queryBookmarks(String.format(Locale.US, "%s=?", "contentType"), new String[] { String.valueOf(ContentType.eBook.toString()) }, String.format(Locale.US, "%s", "bookmarkId"));
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    final BookmarkNugget nugget = this.readBookmark(cursor);
                    nugget.position *= 10.0F;
                    this.saveBookmark(nugget);
                } while (cursor.moveToNext());
            }
        }
        finally {
            closeQuietly(cursor);
        }
    }
    
    /**
     * Returns all parts of the media in ascending part number, each carrying its download state
     * from readPart.
     */
    public final List<PartNugget> getParts(final Integer mediaId) throws Exception {
        List<PartNugget> partNuggets;
        synchronized (this) {
            partNuggets = new ArrayList<PartNugget>();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.queryParts(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        partNuggets.add(this.readPart(cursor));
                    } while (cursor.moveToNext());
                }
            }
            finally {
                closeQuietly(cursor);
            }
        }
        return partNuggets;
    }
    
    /**
     * Resolves the media's sourceId, then the source row. An unknown media or source id gives an
     * empty SourceNugget.
     */
    public final SourceNugget getSourceForMedia(final Integer mediaId) throws Exception {
        synchronized (this) {
            final SourceNugget retVal = new SourceNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                Integer mediaSourceId = -1;
                cursor = this.queryMedia(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    mediaSourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                }
                cursor.close();
                if (mediaSourceId >= 0) {
                    // By this point the media cursor is closed and the variable now holds the
                    // source cursor, so the finally block closes only the second cursor; a sourceId
                    // of -1 (media row not found) skips this lookup.
                    cursor = this.querySource(String.format(Locale.US, "%s=?", "sourceId"), new String[] { mediaSourceId.toString() }, "");
                    if (cursor != null && cursor.moveToFirst()) {
                        return readSource(cursor);
                    }
                }
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    /**
     * True when the download queue holds at least one row for the part; getDownloadStatus turns
     * this into PendingDownload or Downloading, depending on whether the file exists.
     */
    public final boolean isQueued(final Integer partId) throws Exception {
        boolean retVal = false;
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.queryDownloads(String.format(Locale.US, "%s=?", "partId"), new String[] { partId.toString() }, null);
                if (cursor != null && cursor.moveToFirst()) {
                    retVal = true;
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return retVal;
        }
    }
}
