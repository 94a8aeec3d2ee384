/*
 * Robolectric tests of the EPUB reader activity, run against a stub server on one imported book of
 * three chapters. setUp imports the book and finds its media id. open drives the activity through
 * its lifecycle and keeps the controller, so a test can pause, stop and destroy the activity
 * before opening it again. The page's script does not run here, so after each chapter load a test
 * stands in for it with layOut before checking the page label. page and label read what the
 * current pager last loaded and what the page counter shows.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.mobile.android.epub.EpubPager;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;
import unnamed.EpubHelper;
import unnamed.MediaDatabase;

@RunWith(RobolectricTestRunner.class)
public class Activity_EpubReaderTest {
    // The Clockmaker's Garden: chapters "The Workshop", "Seeds", "The Hour of Roses".
    private static final String BOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c005";

    private StubServer server;
    private Application context;
    private int mediaId;
    private ActivityController<Activity_EpubReader> controller;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        // Chapters are fetched as soon as they are asked for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TestApp.bindService().importEpub(server.baseUrl() + "/content/" + BOOK + "/book.epub", false);
        // Only this one title has been imported, so the first stored id is this book's.
        mediaId = new MediaDatabase(context).getAllMediaIds().get(0);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Opened as the bookshelf opens a book: where the reader left off.
    private Activity_EpubReader open() {
        Intent intent = new Intent(context, Activity_EpubReader.class).putExtra("mediaId", mediaId).putExtra("spineIndex", -1);
        controller = Robolectric.buildActivity(Activity_EpubReader.class, intent).setup();
        // setup runs create, start and resume. idle then drains the main-looper work queued while
        // starting, so the first chapter is loaded before the test reads it.
        idle();
        return controller.get();
    }

    // What the page's script does once the chapter is laid out: it counts the pages.
    private static void layOut(EpubPager pager, int pages) {
        ((EpubPager.PageScript) shadowOf(pager).getJavascriptInterface("pager")).onLayout(pages, 0);
        idle();
    }

    private static String page(Activity_EpubReader reader) {
        // The pager field is read on each call, so after a switch to the spare pager this reports
        // the chapter now shown.
        return shadowOf(reader.pager).getLastLoadDataWithBaseURL().data;
    }

    private static String label(Activity_EpubReader reader) {
        return ((TextView) reader.findViewById(R.id.text_current_page)).getText().toString();
    }

    @Test
    public void opensAtChapterOneFormattedWithPageLabel() {
        Activity_EpubReader reader = open();

        assertEquals(EpubHelper.CONTENT_PREFIX + "OEBPS/chapter1.xhtml", shadowOf(reader.pager).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(page(reader).contains("The workshop smelled of oil and brass."));
        assertTrue(page(reader).contains("column-width:"));
        layOut(reader.pager, 3);
        // Three pages laid out, with the reader at the start of the book, so the counter shows
        // page 1.
        assertEquals("1 of 3", label(reader));
    }

    @Test
    public void turningPastTheLastPageMovesIntoChapterTwoAndReopeningResumes() {
        Activity_EpubReader reader = open();
        layOut(reader.pager, 2);
        // Two pages and one turn reach the last page of chapter 1.
        reader.pager.turn(true);
        idle();
        assertEquals("2 of 2", label(reader));

        // Chapter 2 was fetched ahead into the spare pager; its page counts once it is shown.
        EpubPager next = reader.nextPager;
        assertTrue(shadowOf(next).getLastLoadDataWithBaseURL().data.contains("In spring she planted seeds"));
        // This turn goes past the last page, so the reader moves into the spare pager whose
        // chapter was loaded ahead.
        reader.pager.turn(true);
        ((EpubPager.PageScript) shadowOf(next).getJavascriptInterface("pager")).onLayout(3, 0);
        // idleFor advances the paused clock a second, so delayed main-looper tasks run as well,
        // not only those due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(next, reader.pager);
        assertEquals(1, reader.spineIndex);
        assertEquals("1 of 3", label(reader));
        // Page 2 of chapter 2 is where the reopened reader should resume.
        reader.pager.turn(true);
        idle();

        // The whole activity is torn down first, so the resume must come from the saved position,
        // not from the old instance.
        controller.pause().stop().destroy();
        Activity_EpubReader again = open();
        assertTrue(page(again).contains("In spring she planted seeds"));
        layOut(again.pager, 3);
        assertEquals("2 of 3", label(again));
    }

    @Test
    public void userBookmarkIsSavedAndContentsEntryJumpsThereAndGoToReturns() throws Exception {
        Activity_EpubReader reader = open();
        layOut(reader.pager, 3);
        // Page index 1 of 3. The bookmark stores it as position 1/3 with part number 0, the first
        // spine entry, and names it after that chapter.
        reader.pager.turn(true);
        idle();

        shadowOf(reader).clickMenuItem(R.id.action_bookmark);
        BookmarkNugget mark = new MediaDatabase(context).getBookmark(mediaId, BookmarkType.User);
        assertEquals(0, mark.partNumber.intValue());
        assertEquals(1 / 3f, mark.position, 0.001f);
        assertEquals("The Workshop", mark.name);

        shadowOf(reader).clickMenuItem(R.id.action_contents);
        // Item 2 of the contents list is the third chapter.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        idle();
        assertTrue(page(reader).contains("At noon the roses opened all at once."));
        layOut(reader.pager, 2);
        assertEquals("1 of 2", label(reader));

        // Go to returns to the user bookmark: position 1/3 of three pages is page index 1, shown
        // as "2 of 3".
        shadowOf(reader).clickMenuItem(R.id.action_go_to);
        idle();
        assertTrue(page(reader).contains("The workshop smelled of oil and brass."));
        layOut(reader.pager, 3);
        assertEquals("2 of 3", label(reader));
    }

    @Test
    public void bookmarkPickedFromTheListOpensAtItsChapterAndPosition() {
        Activity_EpubReader reader = open();
        layOut(reader.pager, 3);
        BookmarkNugget mark = new BookmarkNugget();
        mark.mediaId = mediaId;
        mark.partId = reader.service.getParts(mediaId).get(0).partId;
        // Part number here is the spine index, so 1 is chapter two. The position 2/3 is listed
        // rounded to 67 percent, after two spaces.
        mark.partNumber = 1;
        mark.position = 2 / 3f;
        mark.name = "Seeds";
        mark.contentType = ContentType.eBook;
        reader.service.saveBookmark(mark, false, false);

        shadowOf(reader).clickMenuItem(R.id.action_bookmarks);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Seeds  67%", list.getListView().getItemAtPosition(0));
        shadowOf(list).clickOnItem(0);
        idle();
        assertTrue(page(reader).contains("In spring she planted seeds"));
        layOut(reader.pager, 3);
        // 2/3 of three pages is page index 2, the last page.
        assertEquals("3 of 3", label(reader));
    }

    @Test
    public void tapMidBookShowsHowMuchOfTheBookIsRead() {
        Activity_EpubReader reader = open();
        layOut(reader.pager, 3);
        reader.pager.turn(true);
        idle();

        // a tap in the middle of the page
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot make a tap.
        reader.pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        reader.pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.layout_progress).getVisibility());
        assertEquals("Complete: 10.3%", ((TextView) reader.findViewById(R.id.text_percent)).getText().toString());
    }

    @Test
    public void anotherColourThemeReloadsThePageInItsColours() {
        Activity_EpubReader reader = open();
        layOut(reader.pager, 3);

        shadowOf(reader).clickMenuItem(R.id.action_filter);
        ListView themes = ShadowDialog.getLatestDialog().findViewById(R.id.filterList_lvFilterPick);
        // The third entry in the theme list is the black one, and both the page markup and the
        // pager's background take its colour.
        shadowOf(themes).performItemClick(2);
        idle();

        Activity_EpubReader night = controller.get();
        assertTrue(page(night).contains("background-color:#000000"));
        assertEquals(Color.BLACK, shadowOf(night.pager).getBackgroundColor());
    }
}
