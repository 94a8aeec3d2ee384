package unnamed;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaDatabase {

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
     * This field is shared by all methods. Each public method holds the lock on this instance, and
     * nested calls re-enter it.
     */
    private SQLiteDatabase database = null;

    /**
     * Returns null when the database did not open. Callers must null-check the cursor and close
     * it.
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
     * Builds a RightsNugget from the cursor's current row. The license column is decrypted with
     * the odmId of the row's media, which is found through a second query. Passing the license
     * string into the decryption at the top means a failure there aborts the whole read.
     */
    private RightsNugget readRights(Cursor c) throws Exception {
        RightsNugget rights = new RightsNugget();
        try {
            rights.mediaId = c.getInt(c.getColumnIndex(RIGHTS_MEDIAID));
            String license = RightsHelper.decryptLicense(this.getOdmId(rights.mediaId),
                    c.getString(c.getColumnIndex(RIGHTS_LICENSE)));
            // expirationDate is left at its default when the column is null, instead of being
            // parsed.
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
     * Any nonzero value in display or isLibrary reads as true. visitDate is always passed to
     * DateParser, even when the column is null.
     */
    private static SourceNugget readSource(Cursor c) throws Exception {
        SourceNugget source = new SourceNugget();
        try {
            source.sourceId = c.getInt(c.getColumnIndex(SOURCE_SOURCEID));
            source.display = c.getInt(c.getColumnIndex(SOURCE_DISPLAY)) == 0 ? false : true;
            source.isLibrary = c.getInt(c.getColumnIndex(SOURCE_ISLIBRARY)) == 0 ? false : true;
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
     * Accepts null or already-closed cursors and swallows close errors, so it can run in every
     * finally block without masking the original exception.
     */
    private static void closeQuietly(Cursor c) {
        try {
            if (c != null && !c.isClosed()) {
                c.close();
            }

        } catch (Exception ex) { /* IGNORE */}
    }

    /**
     * Removes every bookmark of the media. Failures are logged under 11080 and not rethrown, so
     * callers cannot tell whether rows were removed.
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
     * Removes every download row of the media. Failures are logged under 1081 and not rethrown.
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
     * Returns the media's creators ordered by creatorId. The list is empty when there are none or
     * when the database is not open.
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
     * Returns the odmId from the first media row with this mediaId, or null when no row exists.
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
     * Returns the mediaId to resume, or -1 when there is none. The most recent Last bookmark
     * across all media wins unless its media has a deletedDate. Otherwise it falls back to the
     * first recent playable media for any content type.
     */
    public final int getResumePosition(Context context) throws Exception {
        synchronized(this) {
            int resumePosition = -1;
            
            // check for a bookmark
            BookmarkNugget lastBm = getBookmark(-1, BookmarkType.Last);
            // A bookmark pointing at deleted media is skipped rather than resumed.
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
     * A negative mediaId means any media. In that case the bookmark must also have no deletedDate.
     * A non-negative id matches only that media and checks isDeleted alone. In both cases the
     * bookmark type is matched by its enum ordinal, and only the newest row by createdDate is
     * returned. The result is null when nothing matches.
     */
    public final BookmarkNugget getBookmark(Integer mediaId, BookmarkType type) throws Exception {
        synchronized(this) {
            Cursor c = null;
            BookmarkNugget bookmark = null;
            try {
                this.openWritableDatabase();
                if (mediaId < 0) {
                    String where = String.format(Locale.US, "%s=? AND %s IS NULL AND %s=?", BOOKMARK_TYPE,
                            BOOKMARK_DELETEDDATE, BOOKMARK_ISDELETED);
                    // The ordinal is stored, so reordering the BookmarkType constants changes
                    // which stored rows match.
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
     * Returns the first bookmark with this oneId. Deleted rows are not filtered out and no order
     * is applied, so with duplicates the row chosen is up to SQLite.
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
     * Scans non-deleted media of this content type, most recent first. It returns the first item
     * that is not expired, is available in this context and has at least one part. Any failure,
     * including Throwable, yields null instead of propagating.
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
                // The content type is stored by enum name, so renaming a ContentType constant
                // stops old rows from matching.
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
     * Returns the next part of the same media after partId, in ascending part number, counting
     * only parts whose fullPath is set. With checkDependent, it returns the first such part that
     * is already Downloaded, or null if none of the later parts is downloaded. Without it, it
     * returns the immediate next part whatever its download state, or null if partId is the last
     * one.
     */
    public final PartNugget getPart(int partId, boolean checkDependent) throws Exception {
        synchronized (this) {
            Cursor c = null;
            PartNugget nextPart = null;
            PartNugget newSelectedPart = null;
            // Here partId is boxed so that this calls the Integer overload, which looks up the
            // part itself. Passing the bare int would recurse into this method.
            PartNugget currentPart = getPart(Integer.valueOf(partId));
            try {
                this.openWritableDatabase();
                // A strictly greater number excludes the current part. Sorting by number makes the
                // first row the immediate successor.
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
                        // This walks the same cursor forward from the successor. It stops at the
                        // first Downloaded part or when the rows run out.
                        while (newSelectedPart.downloadState != DownloadState.Downloaded && c.moveToNext()) {
                            newSelectedPart = readPart(c);
                        }
                    }
                    nextPart = newSelectedPart;
                    // If the walk ended without finding a Downloaded part, nothing is returned.
                    // The last part read is not handed back.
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

}
