/*
 * Defines the SQLite schema for the app's media library (media items, their parts, creators,
 * rights, sources, downloads, bookshelf entries and bookmarks) and supplies it through one shared
 * SQLiteOpenHelper. The constructor fills fixed CREATE statements, which onCreate runs for a new
 * database and onUpgrade reuses when it rebuilds views or the bookshelf table. Static count
 * queries built once at class load read the same tables and columns, so any rename must be made in
 * both places. Callers get the helper only through getInstance, which creates it on first use.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;

public final class OmcDatabaseHelper
extends SQLiteOpenHelper {
    /**
     * Shared helper set lazily by getInstance; it stays null until the first call.
     */
    private static OmcDatabaseHelper instance = null;
    /**
     * Counts sources whose display flag is 1; onUpgrade sets that flag on every older source row
     * so those rows are still counted here.
     */
    protected static final String sourceCountQuery;
    /**
     * The type column is compared with the enum ordinal, so bookmarks store BookmarkType ordinals
     * and reordering that enum would change which rows count as user bookmarks.
     */
    protected static final String bookmarkCountQuery;
    /**
     * Live media are rows with no deletedDate; deletedMediaCountQuery counts the complement, so
     * every media row falls into exactly one of the two counts.
     */
    protected static final String mediaCountQuery;
    protected static final String deletedMediaCountQuery;
    private final String bookmarkTableSql;
    private final String bookshelfTableSql;
    private final String creatorTableSql;
    private final String downloadTableSql;
    private final String mediaTableSql;
    private final String partTableSql;
    private final String rightsTableSql;
    private final String sourceTableSql;
    private final String viewBookmarkSql;
    private final String viewMediaSql;

    static {
        bookmarkCountQuery = String.format("SELECT Count(%s) as %s FROM %s WHERE %s = %s", "bookmarkId", "bookmarkCount", "bookmark", "type", BookmarkType.User.ordinal());
        deletedMediaCountQuery = String.format("SELECT Count(%s) as %s FROM %s WHERE %s is not null", "mediaId", "historyCount", "media", "deletedDate");
        mediaCountQuery = String.format("SELECT Count(%s) as %s FROM %s WHERE %s is null", "mediaId", "mediaCount", "media", "deletedDate");
        sourceCountQuery = String.format("SELECT Count(%s) as %s FROM %s WHERE %s = 1", "sourceId", "sourceCount", "source", "display", "visitDate");
    }

    private OmcDatabaseHelper(Context context) {
        // The database file is named omcDB and its schema version is 117; raising this number
        // makes SQLiteOpenHelper call onUpgrade for databases stored at a lower version.
        super(context, "omcDB", null, 117);
        this.mediaTableSql = "CREATE TABLE media(mediaId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , odmId VARCHAR, title VARCHAR, subTitle VARCHAR, series VARCHAR, sortTitle VARCHAR, publisher VARCHAR, description VARCHAR, contentType VARCHAR, contentFormat VARCHAR, acquiredDate DATETIME, lastPlayedDate DATETIME, deletedDate DATETIME, lastSyncDate DATETIME, thumbnailUrl VARCHAR, coverUrl VARCHAR, imageFileName VARCHAR, thumbnailFileName VARCHAR, partBaseUrl VARCHAR, mediaPath VARCHAR, sourceId INTEGER, crId VARCHAR)";
        this.partTableSql = "CREATE TABLE part(partId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , mediaId INTEGER, number INTEGER, name VARCHAR, fullPath VARCHAR, length INTEGER, size INTEGER, url VARCHAR)";
        this.creatorTableSql = "CREATE TABLE creator(creatorId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , mediaId INTEGER, name VARCHAR, role VARCHAR, fileAs VARCHAR)";
        this.rightsTableSql = "CREATE TABLE rights(rightsId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , mediaId INTEGER, playOnPC INTEGER, playOnPCCount INTEGER, burnToCD INTEGER, burnToCDCount INTEGER, transferCount INTEGER, playOnPM INTEGER, transferToSDMI INTEGER, transferToNonSDMI INTEGER, hash VARCHAR, hash2 VARCHAR, license VARCHAR, licenseAcquisitionUrl VARCHAR, expirationDate DATETIME, isConvertToAppleDevice INTEGER, isCollaborativePlay INTEGER, isPublicPerformance INTEGER, transactionId VARCHAR, earlyReturnUrl VARCHAR, notifyUrl VARCHAR, watchExp INTEGER, watchExpHours VARCHAR)";
        this.sourceTableSql = "CREATE TABLE source(sourceId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, display INTEGER, isLibrary INTEGER, nameId VARCHAR, name VARCHAR, description VARCHAR, websiteUrl VARCHAR, bannerUrl VARCHAR, bannerPath VARCHAR, visitDate VARCHAR)";
        // partId is the key without autoincrement, so each part can have at most one pending
        // download row.
        this.downloadTableSql = "CREATE TABLE download(partId INTEGER PRIMARY KEY  NOT NULL, mediaId INTEGER, priority INTEGER)";
        this.bookshelfTableSql = "CREATE TABLE bookshelf(id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , titleId VARCHAR, cardId INTEGER, crId VARCHAR, sourceId INTEGER, webId INTEGER, libKey VARCHAR, title VARCHAR, creatorName VARCHAR, checkoutDate DATETIME, expirationDate DATETIME, isFormatLocked INTEGER, isReturnable INTEGER, contentType VARCHAR, contentFormat VARCHAR, coverUrl VARCHAR)";
        this.bookmarkTableSql = "CREATE TABLE bookmark(bookmarkId INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , mediaId INTEGER, partId INTEGER, partNumber INTEGER, position INTEGER, type INTEGER, name VARCHAR, createdDate DATETIME, oneId VARCHAR, isSynced INTEGER DEFAULT 0, isDeleted INTEGER DEFAULT 0, version INTEGER DEFAULT 0)";
        // Joins each bookmark to its media row so lists can show and sort by title and filter out
        // bookmarks whose media has a deletedDate; the inner join drops bookmarks whose media row
        // is missing.
        this.viewBookmarkSql = "CREATE VIEW view_bookmark AS SELECT bookmark.*, media.title as title, media.sortTitle as sortTitle, media.deletedDate as deletedDate, media.contentType as contentType, media.contentFormat as contentFormat, media.odmId as odmId FROM bookmark INNER JOIN media ON media.mediaId = bookmark.mediaId";
        // The author subquery groups creators by mediaId, so it gives at most one creator row per
        // media and the left join does not repeat a media row for each of its creators; media
        // without creators or rights still appear, with null columns.
        this.viewMediaSql = "CREATE VIEW view_media AS SELECT media.*, rights.*, author.*,CASE WHEN lastPlayedDate IS NULL THEN acquiredDate WHEN lastPlayedDate > acquiredDate THEN lastPlayedDate WHEN lastPlayedDate < acquiredDate THEN acquiredDate END as recentDate FROM media LEFT JOIN (SELECT * FROM (SELECT * FROM creator ORDER BY creatorId desc) as c GROUP BY c.mediaId) as author  ON media.mediaId = author.mediaId LEFT JOIN rights ON media.mediaId = rights.mediaId";
    }

    /**
     * The helper is kept on the application context so the shared instance does not hold on to an
     * Activity; the check is synchronized, so threads on first use share one helper.
     */
    public static synchronized OmcDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new OmcDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Called only when no database file exists yet, so every table is created at the current
     * schema; the views come last, after the tables they select from.
     */
    public final void onCreate(SQLiteDatabase database) {
        database.execSQL(this.bookmarkTableSql);
        database.execSQL(this.bookshelfTableSql);
        database.execSQL(this.creatorTableSql);
        database.execSQL(this.downloadTableSql);
        database.execSQL(this.mediaTableSql);
        database.execSQL(this.partTableSql);
        database.execSQL(this.rightsTableSql);
        database.execSQL(this.sourceTableSql);
        database.execSQL(this.viewBookmarkSql);
        database.execSQL(this.viewMediaSql);
    }

    /*
     * The first failing step is logged and the remaining steps are skipped.
     */
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        try {
            // Each check compares against the stored version alone and none returns early, so an
            // old database runs every later step in order; for example, from version 100 the steps
            // for below 102, 104, 107 and 108 run, followed by the bookshelf rebuild.
            if (oldVersion < 74) {
                database.execSQL("ALTER TABLE part ADD size INTEGER");
            }
            if (oldVersion < 83) {
                database.execSQL("DROP VIEW IF EXISTS view_bookmark");
                database.execSQL(this.viewBookmarkSql);
            }
            if (oldVersion < 85) {
                database.execSQL("DROP VIEW IF EXISTS view_media");
                database.execSQL(this.viewMediaSql);
            }
            if (oldVersion < 86) {
                database.execSQL("ALTER TABLE source ADD display INTEGER");
                database.execSQL("ALTER TABLE source ADD description VARCHAR");
                // Rows that existed before the column was added would otherwise have a null
                // display and be left out of sourceCountQuery.
                database.execSQL("UPDATE source SET display = 1");
            }
            if (oldVersion < 87) {
                database.execSQL("ALTER TABLE rights ADD transactionId VARCHAR");
                database.execSQL("ALTER TABLE rights ADD earlyReturnUrl VARCHAR");
                database.execSQL("ALTER TABLE rights ADD notifyUrl VARCHAR");
            }
            if (oldVersion < 88) {
                database.execSQL("ALTER TABLE source ADD isLibrary INTEGER");
            }
            if (oldVersion < 102) {
                database.execSQL("ALTER TABLE source ADD visitDate DATETIME");
            }
            if (oldVersion < 104) {
                database.execSQL("ALTER TABLE bookmark ADD oneId VARCHAR");
                database.execSQL("ALTER TABLE bookmark ADD isSynced INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE bookmark ADD isDeleted INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE bookmark ADD version INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE media ADD lastSyncDate DATETIME");
                // The view is dropped and rebuilt from the current definition after the bookmark
                // columns above are added.
                database.execSQL("DROP VIEW IF EXISTS view_bookmark");
                database.execSQL(this.viewBookmarkSql);
                // Existing bookmarks get version 1 instead of the column default of 0, which sets
                // them apart from rows inserted later with the default.
                database.execSQL("UPDATE bookmark SET version = 1");
            }
            if (oldVersion < 107) {
                database.execSQL("ALTER TABLE rights ADD watchExp INTEGER DEFAULT 0");
                database.execSQL("ALTER TABLE rights ADD watchExpHours VARCHAR");
            }
            if (oldVersion < 108) {
                database.execSQL("ALTER TABLE media ADD crId VARCHAR");
            }
            // Below 117 the bookshelf table is not altered but dropped and recreated empty, so any
            // stored bookshelf rows are lost on this upgrade.
            if (oldVersion >= 117) return;
            database.execSQL("DROP TABLE IF EXISTS bookshelf");
            database.execSQL(this.bookshelfTableSql);
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
