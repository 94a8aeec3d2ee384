/*
 * Imports an EPUB from the test server through the bound service and checks what the reading side
 * returns. It covers title metadata, the cover file, spine count, table of contents, chapter text
 * and a resource looked up under EpubHelper.CONTENT_PREFIX. The second test covers two failure
 * paths. A damaged download gives an error broadcast with code 1068. A book whose file is
 * overwritten with damaged bytes after import makes getContentItem return null and broadcast an
 * error flagged corrupt for that media id. Errors are gathered by an "OfsError" listener
 * registered in setUp, and lastError idles the main looper before reading the newest one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brivavan.mobile.android.epub.EpubContentItem;
import com.brivavan.mobile.android.epub.NavPoint;
import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.TestApp;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EpubHelperTest {
    private static final String BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c005";

    private StubServer server;
    private Application context;
    private OmcService service;
    private List<Intent> errors;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        service = TestApp.bindService();
        errors = TestApp.listen("OfsError");
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    /**
     * After importEpub, every saved media id is scanned for a row whose odmId ends with BOOK; -1
     * means the import saved no such title.
     */
    private int importBook() throws Exception {
        service.importEpub(server.baseUrl() + "/content/" + BOOK + "/book.epub", false);
        MediaDatabase db = new MediaDatabase(context);
        for (int id : db.getAllMediaIds()) {
            // endsWith rather than equals, so an odmId that carries a prefix before the book id
            // still matches.
            if (db.getMedia(id).odmId.endsWith(BOOK)) return id;
        }
        return -1;
    }

    private Intent lastError() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the newest broadcast; with none received, get(-1) throws
        // IndexOutOfBoundsException and the test fails.
        return errors.get(errors.size() - 1);
    }

    @Test
    public void importedEpubOpensWithSpineContentsChapterTextAndImage() throws Exception {
        int mediaId = importBook();

        MediaNugget media = service.getMedia(mediaId);
        assertEquals("The Clockmaker's Garden", media.title);
        assertEquals(ContentFormat.OpenEPUB, media.format);
        assertEquals("Edith Marlow", media.creatorName);
        // The cover path is mediaPath and imageFileName joined with no separator, so mediaPath is
        // expected to end with one.
        assertTrue(new File(media.mediaPath + media.imageFileName).length() > 0);
        assertEquals(3, service.getSpineCount(mediaId));

        List<NavPoint> contents = service.getNavPoints(mediaId);
        assertEquals(3, contents.size());
        assertEquals("Seeds", contents.get(1).title);
        // The second nav point, "Seeds", maps to spine index 1.
        assertEquals(1, service.getSpineIndex(mediaId, contents.get(1)));

        // Here the chapter is chosen by nav point, with -1 as the index; the call past the last
        // chapter passes null and an index instead.
        EpubContentItem chapter = service.getContentItem(mediaId, contents.get(1), -1);
        assertEquals(1, chapter.spineIndex);
        assertEquals("Seeds", chapter.title);
        assertTrue(chapter.content.contains("In spring she planted seeds in a circle of twelve beds."));
        // The chapter names its figure relative to itself; the pager asks for it under the prefix.
        assertTrue(chapter.content.contains("src=\"images/figure.png\""));
        // The chapter's relative "images/figure.png" is requested as the prefix plus
        // "OEBPS/images/figure.png", i.e. resolved against the chapter's folder inside the
        // archive.
        byte[] figure = service.getResource(EpubHelper.CONTENT_PREFIX + "OEBPS/images/figure.png");
        // A PNG file begins with one non-ASCII byte followed by the ASCII letters "PNG", so bytes
        // 1 to 3 show that real image data came back.
        assertEquals("PNG", new String(figure, 1, 3, "US-ASCII"));

        // Past the last chapter there is nothing to read.
        assertNull(service.getContentItem(mediaId, null, 3));
    }

    @Test
    public void damagedEpubTakesCorruptBookPath() throws Exception {
        // A damaged download fails to import.
        service.importEpub(server.baseUrl() + "/content/" + BOOK + "/damaged.epub", false);
        assertEquals(1068, lastError().getIntExtra("code", 0));

        // A title whose book is damaged on disk is reported as a corrupt book.
        int mediaId = importBook();
        // The damaged archive is written over the file recorded for the imported book's first
        // part, while the database row stays as imported.
        MediaFiles.downloadFile(server.baseUrl() + "/content/" + BOOK + "/damaged.epub", service.getParts(mediaId).get(0).fullPath, true);
        // The corrupt book gives null rather than an exception; the report arrives as a broadcast
        // instead.
        assertNull(service.getContentItem(mediaId, null, 0));
        Intent error = lastError();
        assertTrue(error.getBooleanExtra("corrupt", false));
        // The broadcast names the affected media id, so the receiver can tell which title is
        // corrupt.
        assertEquals(mediaId, error.getIntExtra("mediaId", -1));
    }
}
