/*
 * Exercises MediaDatabase directly against the app's SQLite file "omcDB". One test walks a title
 * through saving, shelf listing, part ordering, Last bookmarks, the download queue, soft deletion
 * and purging. Another builds version-100 tables by hand, then checks that opening MediaDatabase
 * keeps their rows and supports the later sync-time and source visit-date fields. The third reads
 * the rights table raw to show the licence is not kept as plain text, while both accessors return
 * it unchanged. TestApp.reset runs both before and after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.TestApp;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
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
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {
    private Context context;
    /**
     * Left null by setUp; each test opens its own, and tearDown closes it only when one was
     * opened.
     */
    private MediaDatabase db;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // The upgrade test must write its old file before the first MediaDatabase opens it, which
        // is why setUp does not open one and this check for null is needed.
        if (db != null) {
            db.close();
        }
        TestApp.reset();
    }

    /**
     * Builds an unsaved audiobook: three MP3 parts, one creator, rights holding the given licence,
     * and a source with nameId "riverside".
     */
    private static Media title(String odmId, String name, String license) {
        Media media = new Media();
        media.odmId = odmId;
        media.title = name;
        media.sortTitle = name;
        media.type = ContentType.Audiobook;
        media.format = ContentFormat.MP3;
        media.acquiredDate = new Date();
        // Parts are added as 2, 1, 3 with length number × 100 (200, 100, 300), so the test can
        // check that getParts returns them ordered by number.
        for (int number : new int[] {2, 1, 3}) {
            PartNugget part = new PartNugget();
            part.number = number;
            part.name = "Part " + number;
            part.length = number * 100;
            media.parts.add(part);
        }
        CreatorNugget creator = new CreatorNugget();
        creator.name = "Ann Author";
        creator.role = "Author";
        creator.fileAs = "Author, Ann";
        media.creators.add(creator);
        media.rights = new RightsNugget();
        media.rights.license = license;
        media.source = new SourceNugget();
        media.source.nameId = "riverside";
        media.source.name = "Riverside Library";
        media.source.websiteUrl = "http://127.0.0.1/riverside";
        return media;
    }

    /**
     * Saves a Last bookmark for one part with an explicit createdDate, so which bookmark is later
     * is fixed by the caller.
     */
    private BookmarkNugget saveLast(Integer mediaId, PartNugget part, float position, long created) throws Exception {
        BookmarkNugget mark = new BookmarkNugget();
        mark.mediaId = mediaId;
        // The part must be one read back through getParts, because the parts built by title have
        // no partId set.
        mark.partId = part.partId;
        mark.partNumber = part.number;
        mark.position = position;
        mark.type = BookmarkType.Last;
        mark.contentType = ContentType.Audiobook;
        mark.createdDate = new Date(created);
        db.saveBookmark(mark);
        return mark;
    }

    @Test
    public void titleSavedReadQueuedDeletedAndPurged() throws Exception {
        db = new MediaDatabase(context);
        // saveMedia stores the title with its parts, creator, rights and source, and returns the
        // new media id used by every later call.
        Integer id = db.saveMedia(title("odm-1", "First Title", "<License>one</License>"));

        // With false the listing holds titles not marked deleted; with true it holds the deleted
        // ones, as the checks after deletion show.
        List<MediaNugget> shelf = db.listMediaSorted(SortOrder.Title.name(), false);
        assertEquals(1, shelf.size());
        MediaNugget media = shelf.get(0);
        assertEquals("First Title", media.title);
        assertEquals("Ann Author", media.creatorName);
        assertEquals(3, media.partCount.intValue());
        assertEquals(ContentType.Audiobook, media.type);
        // The listed title's sourceId equals that of the "riverside" source row that saveMedia
        // created.
        assertEquals(db.getSourceByName("riverside").sourceId, media.sourceId);

        List<PartNugget> parts = db.getParts(id);
        // Although saved as 2, 1, 3, the parts come back as Part 1 first and Part 3 last.
        assertEquals("Part 1", parts.get(0).name);
        assertEquals("Part 3", parts.get(2).name);
        assertEquals(300, db.sumPartLengths(id, 2));

        // The second bookmark is both saved later and dated later (2,000,000 ms versus 1,000,000
        // ms), and getLastBookmark must return it.
        saveLast(id, parts.get(0), 1500, 1000000L);
        saveLast(id, parts.get(1), 2500, 2000000L);
        BookmarkNugget last = db.getLastBookmark(id);
        assertEquals(2500, last.position, 0);
        // partName was never set on the saved bookmark, so getLastBookmark supplies it from the
        // part row.
        assertEquals("Part 2", last.partName);

        Integer partId = parts.get(2).partId;
        // Queuing part 3 adds it to getPartIds and sets its state to PendingDownload;
        // deleteDownload then takes it off the queue.
        db.saveDownload(id, partId);
        assertTrue(db.getPartIds().contains(partId));
        assertEquals(DownloadState.PendingDownload, db.getPart(partId).downloadState);
        db.deleteDownload(partId);
        assertFalse(db.isQueued(partId));

        // The first title gets a deletedDate of 5,000,000 ms after the epoch, far in the past; the
        // second is only marked deleted, with no explicit date.
        db.setMediaDeleted(id, true);
        db.updateMediaColumn(id, "deletedDate", DateParser.format(new Date(5000000L)));
        Integer second = db.saveMedia(title("odm-2", "Second Title", "<License>two</License>"));
        db.setMediaDeleted(second, true);
        assertTrue(db.listMediaSorted(SortOrder.Title.name(), false).isEmpty());
        assertEquals(2, db.listMediaSorted("", true).size());

        // With argument 1, the purge removes the title with the old deletedDate and keeps the one
        // deleted just now.
        db.purgeOldMedia(1);
        List<MediaNugget> history = db.listMediaSorted("", true);
        assertEquals(1, history.size());
        assertEquals("Second Title", history.get(0).title);
        // The purge also takes the title's parts and bookmarks, so no orphaned rows remain for the
        // old id.
        assertNull(db.getMedia(id));
        assertTrue(db.getParts(id).isEmpty());
        assertNull(db.getLastBookmark(id));
    }

    @Test
    public void olderDatabaseIsUpgradedWithItsRows() throws Exception {
        // This is the file MediaDatabase opens, so the tables created here are what it finds; the
        // parent folder is created in case it does not exist yet.
        File file = context.getDatabasePath("omcDB");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The tables as they stood at version 100, before the sync, watch and crId columns.
        old.execSQL("CREATE TABLE media(mediaId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, odmId VARCHAR, title VARCHAR, subTitle VARCHAR, series VARCHAR, sortTitle VARCHAR, publisher VARCHAR, description VARCHAR, contentType VARCHAR, contentFormat VARCHAR, acquiredDate DATETIME, lastPlayedDate DATETIME, deletedDate DATETIME, thumbnailUrl VARCHAR, coverUrl VARCHAR, imageFileName VARCHAR, thumbnailFileName VARCHAR, partBaseUrl VARCHAR, mediaPath VARCHAR, sourceId INTEGER)");
        // These hand-built tables lack columns the current schema has; the rows put into them must
        // survive the upgrade.
        old.execSQL("CREATE TABLE part(partId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mediaId INTEGER, number INTEGER, name VARCHAR, fullPath VARCHAR, length INTEGER, size INTEGER, url VARCHAR)");
        old.execSQL("CREATE TABLE creator(creatorId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mediaId INTEGER, name VARCHAR, role VARCHAR, fileAs VARCHAR)");
        old.execSQL("CREATE TABLE rights(rightsId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mediaId INTEGER, playOnPC INTEGER, playOnPCCount INTEGER, burnToCD INTEGER, burnToCDCount INTEGER, transferCount INTEGER, playOnPM INTEGER, transferToSDMI INTEGER, transferToNonSDMI INTEGER, hash VARCHAR, hash2 VARCHAR, license VARCHAR, licenseAcquisitionUrl VARCHAR, expirationDate DATETIME, isConvertToAppleDevice INTEGER, isCollaborativePlay INTEGER, isPublicPerformance INTEGER, transactionId VARCHAR, earlyReturnUrl VARCHAR, notifyUrl VARCHAR)");
        old.execSQL("CREATE TABLE source(sourceId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, display INTEGER, isLibrary INTEGER, nameId VARCHAR, name VARCHAR, description VARCHAR, websiteUrl VARCHAR, bannerUrl VARCHAR, bannerPath VARCHAR)");
        old.execSQL("CREATE TABLE download(partId INTEGER PRIMARY KEY NOT NULL, mediaId INTEGER, priority INTEGER)");
        old.execSQL("CREATE TABLE bookshelf(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, titleId VARCHAR)");
        old.execSQL("CREATE TABLE bookmark(bookmarkId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, mediaId INTEGER, partId INTEGER, partNumber INTEGER, position INTEGER, type INTEGER, name VARCHAR, createdDate DATETIME)");
        // The view joins each media row with a single creator row per mediaId and with its rights.
        // recentDate is acquiredDate when the title was never played, and otherwise the later of
        // lastPlayedDate and acquiredDate.
        old.execSQL("CREATE VIEW view_media AS SELECT media.*, rights.*, author.*,CASE WHEN lastPlayedDate IS NULL THEN acquiredDate WHEN lastPlayedDate > acquiredDate THEN lastPlayedDate WHEN lastPlayedDate < acquiredDate THEN acquiredDate END as recentDate FROM media LEFT JOIN (SELECT * FROM (SELECT * FROM creator ORDER BY creatorId desc) as c GROUP BY c.mediaId) as author  ON media.mediaId = author.mediaId LEFT JOIN rights ON media.mediaId = rights.mediaId");
        // The part and bookmark rows refer to mediaId 1 and partId 1, the ids that the first
        // inserts into these empty AUTOINCREMENT tables receive.
        old.execSQL("INSERT INTO media(odmId, title, sortTitle, contentType, contentFormat, acquiredDate) VALUES ('odm-old', 'Old Title', 'Old Title', 'Audiobook', 'MP3', '2020-01-02T03:04:05Z')");
        old.execSQL("INSERT INTO part(mediaId, number, name, length) VALUES (1, 1, 'Part 1', 60)");
        // The bookmark type is stored as the integer ordinal of BookmarkType.Last, at position
        // 4200, so the upgraded row must read back as a Last bookmark.
        old.execSQL("INSERT INTO bookmark(mediaId, partId, partNumber, position, type, name, createdDate) VALUES (1, 1, 1, 4200, " + BookmarkType.Last.ordinal() + ", '', '2020-01-03T00:00:00Z')");
        // The user_version of 100 is what MediaDatabase finds on open, so any upgrade it runs
        // starts from there.
        old.setVersion(100);
        old.close();

        // Opening MediaDatabase on this version-100 file is the step the rest of the test checks.
        db = new MediaDatabase(context);
        MediaNugget media = db.getMedia(1);
        assertEquals("Old Title", media.title);
        assertEquals(1, media.partCount.intValue());
        BookmarkNugget last = db.getLastBookmark(1);
        assertEquals(4200, last.position, 0);
        assertTrue(last.version);

        // lastSyncDate had no column at version 100, so a round trip through updateLastSyncTime
        // shows the upgraded schema stores it.
        db.updateLastSyncTime(1, "2026-01-01T00:00:00Z");
        assertEquals("2026-01-01T00:00:00Z", db.getMedia(1).lastSyncDate);
        SourceNugget source = new SourceNugget();
        source.nameId = "riverside";
        // A visit date at the epoch (Date(0)) must read back equal through getSourceByName after
        // saving a source with nameId "riverside".
        source.visitDate = new Date(0);
        db.saveSource(source);
        assertEquals(new Date(0), db.getSourceByName("riverside").visitDate);
    }

    @Test
    public void licenceIsStoredEncryptedAndReadInClear() throws Exception {
        db = new MediaDatabase(context);
        String licence = "<License><Signature>abc123</Signature></License>";
        Integer id = db.saveMedia(title("odm-9", "Licensed Title", licence));

        // A separate read-only connection to the same file bypasses MediaDatabase and shows the
        // value as it lies in the rights table.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(context.getDatabasePath("omcDB").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = raw.rawQuery("SELECT license FROM rights WHERE mediaId = ?", new String[] {id.toString()});
        assertTrue(cursor.moveToFirst());
        String stored = cursor.getString(0);
        cursor.close();
        raw.close();
        // The stored column must not contain the signature text, while getRights and getLicense
        // both give back the exact original string.
        assertFalse(stored.contains("abc123"));

        assertEquals(licence, db.getRights(id).license);
        assertEquals(licence, db.getLicense(id));
    }
}
