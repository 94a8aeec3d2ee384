/*
 * Robolectric tests of the audiobook player activity, the service behind it, the media-button
 * receiver and the large home-screen widget, run against a stub server. setUp borrows a two-part
 * title, writes both parts to disk and gives their durations to the MediaPlayer shadow. Most tests
 * then use openAt4s, which saves a Last bookmark 4 s into part 1 and opens the player, so playback
 * starts there. Positions are read from the service in milliseconds, with a 100 ms tolerance where
 * playback may have moved on. Widget tests wait for the widget's update thread between steps, so
 * that no update is skipped.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;
import unnamed.AppSettings;
import unnamed.ToastUtils;

@RunWith(RobolectricTestRunner.class)
public class Fragment_AudioPlayerTest {
    // two parts, 12 s and 8 s
    private static final String AUDIOBOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";

    private StubServer server;
    private Application context;
    private OmcService service;
    private Media media;
    private List<PartNugget> parts;

    /**
     * Seeds the title as already downloaded (its rows from the stand-in's .odm, its parts' MP3
     * files on disk, their durations handed to the MediaPlayer shadow) and binds the service.
     */
    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        service = TestApp.bindService();
        media = TestApp.borrow(server, AUDIOBOOK);
        parts = service.getParts(media.mediaId);
        for (PartNugget part : parts) {
            // Each part's audio is fetched from the stub server at its url and written to the path
            // where the service expects the downloaded file.
            try (InputStream in = new URL(part.url).openStream()) {
                Files.write(new File(part.fullPath).toPath(), in.readAllBytes());
            }
            // Durations are in milliseconds with no preparation delay: part lengths of 12 and 8 s
            // become 12000 and 8000.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(part.fullPath), new ShadowMediaPlayer.MediaInfo(part.length * 1000, 0));
        }
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the last position at 4 s into part 1 and opens the player as the bookshelf does. */
    private Activity_AudioPlayer openAt4s() {
        BookmarkNugget last = new BookmarkNugget();
        last.mediaId = media.mediaId;
        last.partId = parts.get(0).partId;
        last.partNumber = 1;
        // Audio positions are in milliseconds, and part numbers start at 1.
        last.position = 4000;
        last.type = BookmarkType.Last;
        last.contentType = ContentType.Audiobook;
        service.saveBookmark(last, false, false);

        // mediaId is an Integer, and the extra is put as an int.
        Intent intent = new Intent(context, Activity_AudioPlayer.class).putExtra("mediaId", media.mediaId.intValue());
        Activity_AudioPlayer activity = Robolectric.buildActivity(Activity_AudioPlayer.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Here one provider takes every broadcast, and skips an update while its last one still draws. */
    private static void awaitWidgetUpdate() throws InterruptedException {
        // Polls until no thread named widgetUpdate is alive. Tests call this before any change
        // whose widget update must be drawn.
        TestApp.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("widgetUpdate")));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void playsFromTheLastBookmarkAndFastForwardCarriesIntoPartTwo() throws Exception {
        Activity_AudioPlayer activity = openAt4s();
        assertTrue(service.isPlaying());
        // The player opened on the Last bookmark: part 1 at 4000 ms, already playing.
        assertEquals(1, service.getCurrentPartNumber());
        assertEquals(4000, service.getCurrentPosition());

        // 15 s ahead from 4 s of a 12 s part: 7 s into part 2
        activity.findViewById(R.id.button_fastforward).performClick();
        idle();
        assertEquals(2, service.getCurrentPartNumber());
        // The 100 ms tolerance leaves room for playback moving on between the seek and the read.
        assertEquals(7000, service.getCurrentPosition(), 100);
        assertTrue(service.isPlaying());

        // The title is checked only after 600 ms of paused clock, once delayed main-looper tasks
        // have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(media.title, text(activity.findViewById(android.R.id.content), R.id.text_title));

        // a change on the bookshelf reloads the title, which holds its rights: the player stays
        ToastUtils.broadcastLibraryChanged(context);
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void skipBackIntoAPartNotOnTheDeviceRestartsThePlayingPart() throws Exception {
        Activity_AudioPlayer activity = openAt4s();
        activity.findViewById(R.id.button_fastforward).performClick();
        idle();
        // Fast-forward left the player 7 s into part 2. Part 1's file is now removed.
        assertTrue(new File(parts.get(0).fullPath).delete());

        // 15 s back from 7 s into part 2 would land 4 s into part 1 (12 − 8). With that file gone,
        // part 2 restarts from 0 instead.
        activity.findViewById(R.id.button_rewind).performClick();
        idle();
        assertEquals(2, service.getCurrentPartNumber());
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void nextChapterGoesToTheNextMarkThenToTheNextPart() throws Exception {
        Activity_AudioPlayer activity = openAt4s();

        // part 1's chapters (from its tags) start at 0 s and 6 s
        activity.findViewById(R.id.button_next).performClick();
        idle();
        assertEquals(1, service.getCurrentPartNumber());
        assertEquals(6000, service.getCurrentPosition(), 100);

        // No chapter mark follows 6 s in part 1, so the next press opens part 2 at its start.
        activity.findViewById(R.id.button_next).performClick();
        idle();
        assertEquals(2, service.getCurrentPartNumber());
        assertEquals(0, service.getCurrentPosition(), 100);
    }

    @Test
    public void mediaButtonPauseThroughTheReceiverPausesThePlayer() throws Exception {
        openAt4s();
        assertTrue(service.isPlaying());
        // Cleared so that the next started service is the one the receiver asks for.
        shadowOf(context).clearStartedServices();

        new BroadcastReceiver_MediaButtons().onReceive(context, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(OmcService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records startService, so the test hands the intent to the bound service
        // itself.
        service.onStartCommand(started, 0, 1);
        idle();

        assertFalse(service.isPlaying());
        // The player was paused right after opening, so the Last bookmark still holds about 4000
        // ms.
        assertEquals(4000f, service.getLastBookmark(media.mediaId).position, 1f);
    }

    @Test
    public void bookmarkAddedFromThePlayerIsListedForTheTitle() throws Exception {
        Activity_AudioPlayer activity = openAt4s();

        activity.findViewById(R.id.button_addbookmark).performClick();
        idle();

        List<BookmarkNugget> marks = service.getBookmarks(media.mediaId, false);
        // Only the User mark is listed. The Last bookmark saved by openAt4s is not counted here.
        assertEquals(1, marks.size());
        assertEquals(BookmarkType.User, marks.get(0).type);
        assertEquals(parts.get(0).partId, marks.get(0).partId);
        assertEquals(4000f, marks.get(0).position, 1f);
    }

    @Test
    public void bookmarkPickedFromTheListPlaysFromItAndALongPressRenamesIt() throws Exception {
        Activity_AudioPlayer activity = openAt4s();
        activity.findViewById(R.id.button_addbookmark).performClick();
        // The mark holds 4 s in part 1. The fast-forward then moves playback to part 2, so picking
        // the mark must change the part.
        activity.findViewById(R.id.button_fastforward).performClick();
        idle();
        assertEquals(2, service.getCurrentPartNumber());

        activity.findViewById(R.id.button_bookmarks).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each row is the part name, two spaces and the position as mm:ss, so 4000 ms shows as
        // 00:04.
        assertEquals(parts.get(0).name + "  00:04", list.getListView().getItemAtPosition(0));
        shadowOf(list).clickOnItem(0);
        idle();
        assertEquals(1, service.getCurrentPartNumber());
        assertEquals(4000, service.getCurrentPosition(), 100);
        assertTrue(service.isPlaying());

        // a long press in the list offers the name to edit
        activity.findViewById(R.id.button_bookmarks).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The long-click listener is called directly for row 0, with no row view.
        items.getOnItemLongClickListener().onItemLongClick(items, null, 0, 0);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.bookmarkEdit)).setText("The storm begins");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("The storm begins", service.getBookmarks(media.mediaId, false).get(0).name);
    }

    @Test
    public void newerPositionFromTheSyncIsOfferedAndYesPlaysFromIt() throws Exception {
        Activity_AudioPlayer activity = openAt4s();
        BookmarkNugget cloud = new BookmarkNugget();
        cloud.mediaId = media.mediaId;
        cloud.partId = parts.get(1).partId;
        cloud.partNumber = 2;
        cloud.position = 5000;
        cloud.type = BookmarkType.CloudLast;
        cloud.contentType = ContentType.Audiobook;
        // Dated a minute ahead, so it is newer than the local Last bookmark.
        cloud.createdDate = new Date(System.currentTimeMillis() + 60000);
        service.saveBookmark(cloud, false, false);

        // Set before the sync broadcast so the resume uses a 2 s recap.
        AppSettings.setAutoRecapSeconds(context, 2);
        ToastUtils.broadcastSyncFinished(context, true);
        idle();
        View frame = activity.findViewById(R.id.panel_audioPlayer);
        assertEquals(View.VISIBLE, frame.getVisibility());
        // Playback is paused while the prompt is up.
        assertFalse(service.isPlaying());

        frame.findViewById(R.id.sync_prompt_yes).performClick();
        idle();
        assertEquals(View.GONE, frame.getVisibility());
        assertTrue(service.isPlaying());
        // the paused title resumes 2 s (the recap) before the position
        assertEquals(2, service.getCurrentPartNumber());
        assertEquals(3000, service.getCurrentPosition(), 100);
    }

    @Test
    public void widgetsBookmarkButtonAddsABookmarkAndItsSkipBackGoesBack15s() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widget = shadowOf(manager).createWidget(OmcAppWidgetProviderLarge.class, R.layout.widget_large);
        // The widget's first update finishes before the player opens, so the player's own update
        // is not skipped.
        awaitWidgetUpdate();
        Activity_AudioPlayer activity = openAt4s();
        // the widget's views come from its update thread
        TestApp.await(() -> text(shadowOf(manager).getViewFor(widget), R.id.text_title).equals(Html.fromHtml(media.title).toString()));

        shadowOf(manager).getViewFor(widget).findViewById(R.id.button_addbookmark).performClick();
        idle();
        List<BookmarkNugget> marks = service.getBookmarks(media.mediaId, false);
        assertEquals(1, marks.size());
        assertEquals(4000f, marks.get(0).position, 1f);
        // The bookmark is added through the widget at the player's 4000 ms and confirmed by a
        // toast.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.msg_BookmarkAdded)));

        // 7 s into part 2, 15 s back is 4 s into part 1 (12 s)
        activity.findViewById(R.id.button_fastforward).performClick();
        idle();
        // The widget's update from the fast-forward must finish before its rewind button is
        // pressed.
        awaitWidgetUpdate();
        shadowOf(manager).getViewFor(widget).findViewById(R.id.button_rewind).performClick();
        idle();
        assertEquals(1, service.getCurrentPartNumber());
        assertEquals(4000, service.getCurrentPosition(), 100);
    }

    @Test
    public void theSystemsWidgetUpdateLeavesThePlayingServiceRunning() throws Exception {
        openAt4s();
        assertTrue(service.isPlaying());

        new OmcAppWidgetProviderLarge().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // No stop request for the service is recorded after the update broadcast.
        assertNull(shadowOf(context).getNextStoppedService());
    }

    @Test
    public void widgetShowsTheTitleAndItsPercentAsThePlayerLeavesIt() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widget = shadowOf(manager).createWidget(OmcAppWidgetProviderLarge.class, R.layout.widget_large);
        awaitWidgetUpdate();
        Activity_AudioPlayer activity = openAt4s();

        // paused 7 s into part 2: 19 s of 20 (the shadow's clock may add a few ms)
        awaitWidgetUpdate();
        activity.findViewById(R.id.button_fastforward).performClick();
        idle();
        // Each step waits for the previous widget update, so the next one is drawn.
        awaitWidgetUpdate();
        // Pressing play while playing pauses, which leaves the position at about 19 s.
        activity.findViewById(R.id.button_play).performClick();
        idle();

        // 19 of 20 s is 95%. The poll waits for the update thread to write it.
        TestApp.await(() -> text(shadowOf(manager).getViewFor(widget), R.id.text_detail).startsWith("95"));
        View view = shadowOf(manager).getViewFor(widget);
        assertEquals(Html.fromHtml(media.title).toString(), text(view, R.id.text_title));
        String percent = text(view, R.id.text_detail);
        // One optional decimal allows for the extra milliseconds, and the actual text is the
        // failure message.
        assertTrue(percent, percent.matches("95(\\.\\d)?%"));
    }
}
