/*
 * Borrows titles from the test server through TestApp.borrow and checks what the import saves. The
 * first test follows an audiobook into the database: title, cover, thumbnail and banner files,
 * source, creators, and parts with lengths and URLs. It then downloads each part and builds
 * chapter markers from the downloaded files with MediaFiles.createChapters. The second test
 * expects borrowing a licensed title to throw a MediaException with the PlaybackErrors_no_nugget
 * message and to leave no media path for it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.TestApp;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaException;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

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
public class MediaHashesTest {
    private static final String BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";
    private static final String LICENSED_BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c002";

    private StubServer server;
    private Context context;
    private MediaDatabase db;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        db = new MediaDatabase(context);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    @Test
    public void odmBecomesSavedTitleWithPartsCreatorsMarkersAndCover() throws Exception {
        // borrow returns a Media whose mediaId and source are filled in; the checks below read
        // everything else back through the database.
        Media media = TestApp.borrow(server, BOOK);

        MediaNugget saved = db.getMedia(media.mediaId);
        assertEquals("The Lighthouse Keeper's Year", saved.title);
        assertEquals(BOOK, saved.odmId);
        // The cover and thumbnail paths are mediaPath and file name joined with no separator, and
        // both files must be non-empty.
        assertTrue(new File(saved.mediaPath + saved.imageFileName).length() > 0);
        assertTrue(new File(saved.mediaPath + saved.thumbnailFileName).length() > 0);
        assertTrue(new File(media.source.bannerPath).length() > 0);
        assertEquals("Riverside Public Library", db.getSourceForMedia(media.mediaId).name);
        assertEquals("Edith Marlow", saved.creatorName);
        assertEquals("Author", saved.creatorRole);
        assertEquals("Daniel Quinn", saved.secondCreatorName);

        List<PartNugget> parts = db.getParts(media.mediaId);
        assertEquals(2, parts.size());
        assertEquals(12, parts.get(0).length.intValue());
        assertEquals(8, parts.get(1).length.intValue());
        // Each part's URL is built from the server's base URL, the book id and the part's file
        // name, so downloads go back to the same server.
        assertEquals(server.baseUrl() + "/content/" + BOOK + "/Part02.mp3", parts.get(1).url);

        // The chapter marks come from the parts' tags once they are downloaded.
        for (PartNugget part : parts) {
            // Each part is downloaded to its recorded fullPath, and the file's length must equal
            // the size stored for the part.
            MediaFiles.downloadFile(part.url, part.fullPath, true);
            assertEquals(part.size.longValue(), new File(part.fullPath).length());
        }
        // createChapters reads the parts' tags from the downloaded files, so it has to run after
        // the download loop.
        MediaFiles.createChapters(media.mediaId, parts, db);
        List<BookmarkNugget> markers = db.getMarkerBookmarks(parts.get(0).partId);
        // The first part yields two markers, the second of which is "Spring" at position 6000.
        assertEquals(2, markers.size());
        assertEquals("Spring", markers.get(1).name);
        assertEquals(6000f, markers.get(1).position, 0f);
        // The second part's markers come from its own file, and its second marker is "Autumn".
        assertEquals("Autumn", db.getMarkerBookmarks(parts.get(1).partId).get(1).name);
    }

    @Test
    public void licensedOdmWithoutRightsHashEndsInLicenceCheck() throws Exception {
        // The stand-in makes no rights hash, so the app's own licence check refuses the title
        // before the licence server is asked.
        try {
            TestApp.borrow(server, LICENSED_BOOK);
            // fail throws AssertionError, which the MediaException catch below does not catch, so
            // a successful borrow fails the test.
            fail("imported without a licence");
        } catch (MediaException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(context.getString(R.string.PlaybackErrors_no_nugget)));
        }
        // The path is looked up by the bare book id; an empty result shows the refused import
        // recorded no media path.
        assertEquals("", db.getMediaPath(LICENSED_BOOK));
    }
}
