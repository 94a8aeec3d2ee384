/*
 * Robolectric tests of OmcService against a local StubServer: adding, importing, deleting and
 * returning titles, and syncing bookmarks and libraries for a signed-in account. setUp starts the
 * server, forces device storage, binds the service and registers listeners for the sync-ended and
 * collection-change broadcasts. Those lists fill only as the main looper delivers intents. Syncs
 * are never called directly: a save with sync or scheduleUpdate leaves a pending message, and
 * runSync advances the looper's clock past it, then waits for another sync-ended broadcast. The
 * server's user data is shared with its request threads, so tests touch it only under its lock.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import com.brivavan.mobile.android.mediaconsole.framework.StorageLocation;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Catalogue;
import stubserver.StubServer;
import unnamed.Account;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class OmcServiceTest {
    private static final String AUDIOBOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";
    /**
     * The audiobook is added through its .odm borrow link, the ebook imported straight from its
     * EPUB file.
     */
    private static final String EBOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c005";

    private StubServer server;
    private Application context;
    private OmcService service;
    private List<Intent> syncsEnded;
    private List<Intent> libraryChanges;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        // Set before the service is bound, so the service starts with device storage already
        // chosen.
        AppSettings.setStorageSetting(context, StorageLocation.Device);
        service = TestApp.bindService();
        // Registered before any test acts, so no broadcast from the test is missed.
        syncsEnded = TestApp.listen("OneSyncEnded");
        libraryChanges = TestApp.listen("CollectionChangeEvent");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    private MediaNugget addAudiobook() throws Exception {
        service.addMedia(server.baseUrl() + "/library/riverside/borrow/" + AUDIOBOOK + ".odm", false, null);
        // TestApp.reset clears the database helper, so an empty filter is expected to list only
        // this title.
        MediaNugget media = service.searchMedia("", false).get(0);
        // A download id of -1 with an empty queue means nothing is still running when the test
        // continues.
        TestApp.await(() -> service.getQueueSize() == 0 && service.getCurrentDownloadId() == -1);
        return media;
    }

    private void signIn() {
        // "reader" is the server user whose bookmarks serverMarks and syncLastPosition use.
        OmcApplication.getInstance().setAccount(new Account("reader", "reading", null, null, null, null));
    }

    /** Lets the pending sync message fire and waits for the sync it starts. */
    private void runSync() throws InterruptedException {
        // Counting first means only a sync ending after this call satisfies the wait.
        int ended = syncsEnded.size();
        // Advancing the clock 61 seconds fires any message posted with a shorter delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        TestApp.await(() -> syncsEnded.size() > ended);
    }

    private BookmarkNugget userMark(MediaNugget media, PartNugget part) {
        BookmarkNugget mark = new BookmarkNugget();
        mark.type = BookmarkType.User;
        mark.contentType = ContentType.Audiobook;
        mark.mediaId = media.mediaId;
        mark.partId = part.partId;
        mark.partNumber = part.number;
        mark.position = 5000;
        mark.name = "Lamp";
        return mark;
    }

    private Map<String, Catalogue.Mark> serverMarks(MediaNugget media) {
        synchronized (server.data) {
            // Bookmarks are keyed by the lowercased odmId; null means the server holds none for
            // the title.
            return server.data.user("reader").bookmarks.get(media.odmId.toLowerCase());
        }
    }

    @Test
    public void addMediaSavesTheTitleAndTheLicenceCheckKeepsItsPartsFromDownloading() throws Exception {
        MediaNugget media = addAudiobook();

        assertEquals("The Lighthouse Keeper's Year", media.title);
        // The stand-in's .odm carries no rights hash, so MediaNugget.isValid refuses the title and
        // the queue drops its parts instead of downloading them.
        for (PartNugget part : service.getParts(media.mediaId)) {
            assertEquals(DownloadState.NotDownloaded, part.downloadState);
            assertFalse(new File(part.fullPath).exists());
        }
        assertEquals(0, service.getQueueSize());
        // A collection change is broadcast even though no part downloaded.
        assertFalse(libraryChanges.isEmpty());
    }

    @Test
    public void deleteMediaRemovesTheFilesAndTheTitle() throws Exception {
        service.importEpub(server.baseUrl() + "/content/" + EBOOK + "/book.epub", false);
        MediaNugget media = service.searchMedia("", false).get(0);
        // The check runs at once without waiting, so importEpub must have written the book before
        // returning.
        File book = new File(service.getParts(media.mediaId).get(0).fullPath);
        assertTrue(book.exists());

        service.deleteMedia(media.mediaId, false);

        assertFalse(book.exists());
        // The cover file at mediaPath plus imageFileName must go with the title.
        assertFalse(new File(media.mediaPath + media.imageFileName).exists());
        assertNull(service.getMedia(media.mediaId));
    }

    @Test
    public void returnMediaRemovesAReturnableTitle() throws Exception {
        MediaNugget media = addAudiobook();

        service.returnMedia(media.mediaId);

        assertTrue(service.searchMedia("", false).isEmpty());
        // Unlike deleteMedia, returning hides the title from searches but keeps its row, marked
        // with a deletedDate.
        assertNotNull(service.getMedia(media.mediaId).deletedDate);
    }

    @Test
    public void bookmarkSavedWithSyncReachesTheServerOnlyWhileOnline() throws Exception {
        // signed in after the import, so that no sync of the import runs alongside
        MediaNugget media = addAudiobook();
        signIn();
        PartNugget part = service.getParts(media.mediaId).get(0);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Application.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline half.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        service.saveBookmark(userMark(media, part), true, false);
        // offline the sync message starts no sync
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The server may have no map for the title yet, so null counts as no marks.
        assertTrue(serverMarks(media) == null || serverMarks(media).isEmpty());

        shadowOf(manager).setActiveNetworkInfo(online);
        // Back online a second save leaves a new sync message, which runSync fires.
        service.saveBookmark(userMark(media, part), true, false);
        runSync();
        Map<String, Catalogue.Mark> marks = serverMarks(media);
        assertNotNull(marks);
        // The stored JSON must carry the name saved on the device.
        assertTrue(marks.values().iterator().next().json.contains("Lamp"));
    }

    /** Another device's last position (spine item, percent) on the server under the title's key there, then a sync of the title. */
    private BookmarkNugget syncLastPosition(MediaNugget media, String key, int spine, double percent) throws Exception {
        signIn();
        Catalogue.Mark mark = new Catalogue.Mark();
        // Built in the server's bookmark format: spinePosition picks the part or spine item and
        // percentageOfComponent the place within it; another clientId marks it as another
        // device's.
        mark.json = "{\"id\":\"last-position\",\"value\":{\"clientId\":\"another-device\",\"spinePosition\":" + spine
                + ",\"percentageOfComponent\":" + percent + ",\"name\":\"Elsewhere\",\"createDate\":\"2030-01-01T00:00:00Z\"}}";
        mark.modified = System.currentTimeMillis();
        synchronized (server.data) {
            // Callers pass the key because it differs by title type: the lowercased odmId for the
            // audiobook, the EBOOK id for the EPUB.
            server.data.user("reader").bookmarks.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>()).put("last-position", mark);
        }

        service.scheduleUpdate(media, 88734675, true);
        runSync();
        // Null if the sync took no last position from the server.
        return service.getCloudLastBookmark(media.mediaId);
    }

    @Test
    public void newerLastPositionOnTheServerBecomesTheCloudLastBookmark() throws Exception {
        MediaNugget media = addAudiobook();

        BookmarkNugget cloud = syncLastPosition(media, media.odmId.toLowerCase(), 2, 4.5);
        assertNotNull(cloud);
        assertEquals(2, cloud.partNumber.intValue());
        assertEquals(service.getParts(media.mediaId).get(1).partId, cloud.partId);
        // With these numbers spine 2 becomes part number 2, the second part at index 1, and
        // percentage 4.5 comes back as position 4500, within 1.
        assertEquals(4500f, cloud.position, 1f);
    }

    @Test
    public void aSyncedEbookPositionKeepsItsSpineIndex() throws Exception {
        service.importEpub(server.baseUrl() + "/content/" + EBOOK + "/book.epub", false);
        MediaNugget media = service.searchMedia("", false).get(0);

        // spine item 2 is "The Hour of Roses"; the book is one part
        BookmarkNugget cloud = syncLastPosition(media, EBOOK, 2, 0.5);
        assertNotNull(cloud);
        // The spine index stays the part number though the book has only one part.
        assertEquals(2, cloud.partNumber.intValue());
    }

    @Test
    public void refreshingLibrariesSavesTheServersSources() throws Exception {
        signIn();

        service.refreshAll();
        // The first sync-ended broadcast is taken to mean the server's sources are saved.
        TestApp.await(() -> !syncsEnded.isEmpty());

        boolean found = false;
        for (SourceNugget source : service.getSources(true)) {
            // |= keeps scanning every source; one match is enough to pass.
            found |= source.name.equals("Riverside Public Library");
        }
        assertTrue(found);
    }
}
