/*
 * Robolectric tests for `Fragment_VideoPlayer`, hosted in `Activity_VideoPlayer`. `setUp` starts a
 * local StubServer, binds `OmcService`, borrows a two-part video and reads its parts. Each test
 * opens the player through `open` and waits until the fragment's player exists and the check the
 * tests use on it passes. They then advance the main looper's clock with `idleFor` to let playback
 * time pass. The tests cover resuming from a saved position less the recap, moving on to the next
 * part, the pause media key, a bookmark picked from the menu, an ended loan, and the caption
 * language menu.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.Window;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubserver.Catalogue;
import stubserver.StubServer;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Fragment_VideoPlayerTest {
    /**
     * Catalogue id of the video the tests borrow. The tests expect two parts, the first 95 s long.
     */
    private static final String VIDEO = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c004";

    private StubServer server;
    private Context context;
    private OmcService service;
    private Media media;
    private List<PartNugget> parts;

    /** Borrows the two-part video from the stand-in server and binds the screen to the service. */
    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        service = TestApp.bindService();
        // Borrowing in `setUp` gives every test a local media record, whose id the intent and the
        // bookmarks use.
        media = TestApp.borrow(server, VIDEO);
        // Parts in order: index 0 is part 1 and index 1 is part 2, as the bookmark and subtitle
        // checks assume.
        parts = service.getParts(media.mediaId);
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    private Fragment_VideoPlayer open() {
        // The id is passed as an `int` extra, so the activity is expected to read it as an int.
        Intent intent = new Intent(context, Activity_VideoPlayer.class).putExtra("mediaId", media.mediaId.intValue());
        Activity_VideoPlayer activity = Robolectric.buildActivity(Activity_VideoPlayer.class, intent).setup().get();
        // The fragment is looked up in the framework fragment manager under
        // `android.R.id.content`, where the activity places it.
        return (Fragment_VideoPlayer) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void resumesLastPositionLessRewindThenPlaysTheNextPart() throws Exception {
        BookmarkNugget last = new BookmarkNugget();
        last.mediaId = media.mediaId;
        last.partId = parts.get(0).partId;
        last.partNumber = 1;
        // Positions are in milliseconds, so this saves 45 s into part 1 as the last-played
        // position.
        last.position = 45000;
        last.type = BookmarkType.Last;
        service.saveBookmark(last, false, false);
        // With a 10 s recap, the player is expected to start at 45000 − 10000 = 35000.
        AppSettings.setAutoRecapSeconds(context, 10);

        Fragment_VideoPlayer fragment = open();
        TestApp.await(() -> fragment.ooyalaPlayer != null && fragment.ooyalaPlayer.r());
        assertEquals("tns-part1-q7Lm2", fragment.ooyalaPlayer.c().h());
        assertEquals(35000, fragment.ooyalaPlayer.o());

        // the first part (95 s) ends 60 s later, and the second starts from its beginning
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After part 1 ends the fragment moves `partIndex` to 1 and starts part 2, which begins at
        // 0 with its name shown as the action bar subtitle.
        TestApp.await(() -> fragment.partIndex == 1 && fragment.ooyalaPlayer.r());
        assertEquals("tns-part2-x4Rd9", fragment.ooyalaPlayer.c().h());
        assertEquals(0, fragment.ooyalaPlayer.o());
        assertEquals(parts.get(1).name, ((Activity_VideoPlayer) fragment.getActivity()).getSupportActionBar().getSubtitle());

        // the pause key pauses
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
        // The pause key arrives as an `ACTION_MEDIA_BUTTON` broadcast. Idling the looper delivers
        // it before the check that follows.
        fragment.getActivity().sendBroadcast(key);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.ooyalaPlayer.r());
    }

    @Test
    public void bookmarkPickedFromTheMenusListOpensTheVideoThere() throws Exception {
        Fragment_VideoPlayer fragment = open();
        TestApp.await(() -> fragment.ooyalaPlayer != null && fragment.ooyalaPlayer.r());
        // Advances playback 30 s into part 1, which the bookmark taken next records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Activity_VideoPlayer activity = (Activity_VideoPlayer) fragment.getActivity();
        MenuBuilder menu = new MenuBuilder(activity);
        // The options menu is built into a `MenuBuilder` by hand, so its items can be found and
        // selected through the activity's own handlers.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_user_bm));
        // the bookmark's progress handed on: 30 s of the first part's 95
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("OmcWearable");
        // Worked number: 30 s of a 95 s part is 30 / 95 ≈ 0.316, logged as 31.6%.
        assertTrue(logs.get(logs.size() - 1).msg.endsWith("(VideoStreaming) 31.6%"));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_bookmarks));
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // List entries are the part name, two spaces, then the position as mm:ss.
        assertEquals(parts.get(0).name + "  00:30", list.getListView().getItemAtPosition(0));
        shadowOf(list).clickOnItem(0);
        assertTrue(activity.isFinishing());

        // Choosing a bookmark finishes this activity and starts a new player. The recorded intent
        // is built into a fresh activity to check where it starts.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity_VideoPlayer again = Robolectric.buildActivity(Activity_VideoPlayer.class, intent).setup().get();
        Fragment_VideoPlayer player = (Fragment_VideoPlayer) again.getFragmentManager().findFragmentById(android.R.id.content);
        TestApp.await(() -> player.ooyalaPlayer != null && player.ooyalaPlayer.r());
        // less the 3 s that a resume goes back by default
        assertEquals("tns-part1-q7Lm2", player.ooyalaPlayer.c().h());
        // Worked number: the bookmark at 30000 less 3000 gives 27000.
        assertEquals(27000, player.ooyalaPlayer.o());
    }

    public void aTapBringsBackTheControlsAndTheActionBar() throws Exception {
        Fragment_VideoPlayer fragment = open();
        TestApp.await(() -> fragment.ooyalaPlayer != null && fragment.ooyalaPlayer.r());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Activity_VideoPlayer activity = (Activity_VideoPlayer) fragment.getActivity();
        assertFalse(fragment.controls.isShowing() || activity.getSupportActionBar().isShowing());

        fragment.rootView.performClick();
        assertTrue(fragment.controls.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.controls.isShowing() && activity.getSupportActionBar().isShowing());
    }

    @Test
    public void anEndedLoanShowsTheServersMessageOnceAndClosesThePlayer() throws Exception {
        for (Catalogue.Checkout c : server.data.checkouts) {
            if (c.title.equals(VIDEO)) {
                // Each checkout of the video is moved back by `LOAN_MILLIS`, so when the player
                // opens the loan is treated as ended.
                c.date -= Catalogue.LOAN_MILLIS;
            }
        }

        Fragment_VideoPlayer fragment = open();
        String ended = "The lending period of this title has ended.";
        TestApp.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ended.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The player is never created for an ended loan, and the service marks the media as
        // expired.
        assertNull(fragment.ooyalaPlayer);
        assertTrue(service.getMedia(media.mediaId).isExpired());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.getActivity().isFinishing());
        // A count of exactly one shown dialog means the ended-loan message was not shown twice.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void captionMenuListsThePlayersLanguagesAndChecksTheChosenOne() throws Exception {
        Fragment_VideoPlayer fragment = open();
        TestApp.await(() -> fragment.ooyalaPlayer != null && fragment.ooyalaPlayer.r());

        Activity_VideoPlayer activity = (Activity_VideoPlayer) fragment.getActivity();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem languages = menu.findItem(R.id.menu_mplayerlanguage);
        assertTrue(languages.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, languages);
        SubMenu list = languages.getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getItem(i).getTitle().toString());
        }
        // The submenu order is not asserted, so the titles are sorted before they are compared.
        titles.sort(null);
        assertEquals(List.of("Closed captions", "English", "German"), titles);

        MenuItem german = null;
        for (int i = 0; i < list.size(); i++) {
            if (list.getItem(i).getTitle().toString().equals("German")) {
                german = list.getItem(i);
            }
        }
        // German is selected, then the languages item again, so the submenu the loop checks
        // reflects the new choice.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, german);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, languages);
        for (int i = 0; i < list.size(); i++) {
            // Each item is checked only if it is German, so choosing one language unchecks the
            // others.
            assertEquals(list.getItem(i).getTitle().toString().equals("German"), list.getItem(i).isChecked());
        }
    }
}
