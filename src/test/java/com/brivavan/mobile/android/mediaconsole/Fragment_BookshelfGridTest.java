/*
 * Robolectric tests of the bookshelf launcher's card grid, run against a stub server. They cover
 * the empty shelf, the type filter, the download offer and delete, removing and returning loans, a
 * reported error, pull-to-sync and the signed-out menu. Titles are borrowed through TestApp before
 * start, which builds the activity and polls until the first load has ended. The grid's adapter
 * ends with a library tile after the title cards, which cardTitles leaves out. Where an outcome is
 * not ready after one main-looper idle, tests poll with TestApp.await.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.Account;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Fragment_BookshelfGridTest {
    private static final String AUDIOBOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";
    private static final String VIDEO = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c004";

    private StubServer server;
    private Application app;
    private OmcService service;
    private Activity_Bookshelf activity;
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        app = RuntimeEnvironment.getApplication();
        service = TestApp.bindService();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    // Starts the launcher and waits for the shelf's first load.
    private void start() throws Exception {
        activity = Robolectric.buildActivity(Activity_Bookshelf.class).setup().get();
        grid = (GridView) activity.findViewById(R.id.cardGrid);
        // The shelf's first load has ended once the loading view is gone.
        TestApp.await(() -> activity.findViewById(R.id.loadingView).getVisibility() == View.GONE);
    }

    private List<String> cardTitles() {
        List<String> titles = new ArrayList<String>();
        Adapter cards = grid.getAdapter();
        // The adapter's last item is the library tile, so it is skipped: with two titles the count
        // is 3, and only positions 0 and 1 are read.
        for (int i = 0; i < cards.getCount() - 1; i++) {
            titles.add(((MediaNugget) cards.getItem(i)).title);
        }
        return titles;
    }

    private static Set<Integer> queued(List<Intent> partChanges) {
        Set<Integer> queued = new HashSet<Integer>();
        for (Intent intent : partChanges) {
            // Only PendingDownload changes count. An intent without a partId adds -1, and the set
            // collapses repeats.
            if (DownloadState.PendingDownload.name().equals(intent.getStringExtra("state"))) {
                queued.add(intent.getIntExtra("partId", -1));
            }
        }
        return queued;
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheTitlesAndTheLibraryTileOrTheEmptyMessage() throws Exception {
        start();
        TextView empty = (TextView) activity.findViewById(R.id.emptyMessage);
        // With nothing borrowed, the empty message is shown in place of the grid.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.bookshelf_empty), empty.getText().toString());
        assertEquals(View.GONE, grid.getVisibility());
        // Finished so that a fresh activity loads the shelf after the titles are borrowed.
        activity.finish();

        Media audiobook = TestApp.borrow(server, AUDIOBOOK);
        Media video = TestApp.borrow(server, VIDEO);
        start();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.emptyMessage).getVisibility());
        List<String> titles = cardTitles();
        assertEquals(2, titles.size());
        assertTrue(titles.contains(audiobook.title) && titles.contains(video.title));
        // Position 2, after the two titles, is the add-library tile.
        View tile = grid.getAdapter().getView(2, null, grid);
        assertEquals(app.getString(R.string.library_add), ((TextView) tile.findViewById(R.id.libraryName)).getText().toString());
    }

    @Test
    public void theFilterSpinnerNarrowsTheGridToOneType() throws Exception {
        TestApp.borrow(server, AUDIOBOOK);
        Media video = TestApp.borrow(server, VIDEO);
        start();
        Spinner spinner = activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(3, spinner.getCount());
        int videos = -1;
        for (int i = 0; i < spinner.getCount(); i++) {
            // The spinner's item ids carry content type ordinals, so the video entry is found by
            // id, not by position.
            if (spinner.getItemIdAtPosition(i) == ContentType.VideoStreaming.ordinal()) {
                videos = i;
            }
        }
        spinner.setSelection(videos);
        // Two items: the one video and the library tile.
        TestApp.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of(video.title), cardTitles());
        // The choice is stored as the type's ordinal.
        assertEquals(ContentType.VideoStreaming.ordinal(), AppSettings.getCollectionFilter(app).intValue());
    }

    @Test
    public void aTitleNotDownloadedIsOfferedForDownloadAndItsDeleteRemovesIt() throws Exception {
        Media audiobook = TestApp.borrow(server, AUDIOBOOK);
        Media video = TestApp.borrow(server, VIDEO);
        start();
        int position = cardTitles().indexOf(audiobook.title);
        View card = grid.getAdapter().getView(position, null, grid);
        // The audiobook has not been downloaded, so clicking it offers the download.
        grid.performItemClick(card, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog offer = latestDialog();
        assertEquals(app.getString(R.string.partPrompt), shadowOf(offer).getMessage().toString());
        // Listening starts before the click, so no part change is missed.
        List<Intent> partChanges = TestApp.listen("PartStatusChangeEvent");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Set<Integer> parts = new HashSet<Integer>();
        for (PartNugget part : service.getParts(audiobook.mediaId)) {
            parts.add(part.partId);
        }
        assertEquals(2, parts.size());
        // Both of the title's parts must be announced as queued.
        TestApp.await(() -> queued(partChanges).equals(parts));

        // The same card view built above carries the delete button.
        card.findViewById(R.id.mediaNuggetDeleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = latestDialog();
        // A new dialog, not the download offer.
        assertNotEquals(offer, confirm);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of(video.title), cardTitles());
    }

    @Test
    public void removingOneLoanKeepsTheOthers() throws Exception {
        // neighbour's checkouts: the catalogue's one and a second one
        OmcApplication.getInstance().setAccount(new Account("neighbour", "borrowing", null, null, null, null));
        // The stub's data is changed under its own lock, the one the sync test holds to keep the
        // server waiting.
        synchronized (server.data) {
            server.data.borrow(server.data.user("neighbour"), server.data.title(AUDIOBOOK), server.data.library("hillcrest"));
        }
        start();
        // Two loans plus the tile, with no work still running.
        TestApp.await(() -> grid.getAdapter().getCount() == 3 && !activity.isBusy);
        int bridges = cardTitles().indexOf("A Short History of Bridges");
        View card = grid.getAdapter().getView(bridges, null, grid);
        assertEquals("Tomas Reyes", ((TextView) card.findViewById(R.id.mediaNuggetCreator)).getText().toString());

        // The two titles sit at positions 0 and 1, so the other title's index is 1 minus this one.
        int lighthouse = 1 - bridges;
        grid.performItemClick(grid.getAdapter().getView(lighthouse, null, grid), lighthouse, lighthouse);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.clearRecents), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> grid.getAdapter().getCount() == 2 && !activity.isBusy);
        assertEquals(List.of("A Short History of Bridges"), cardTitles());
        // The service's bookshelf also keeps only the one title.
        assertEquals(1, service.getBookshelf().size());
    }

    @Test
    public void returnEarlyFromTheBookshelfRemovesAReturnableTitle() throws Exception {
        Media audiobook = TestApp.borrow(server, AUDIOBOOK);
        Media video = TestApp.borrow(server, VIDEO);
        start();
        int position = cardTitles().indexOf(audiobook.title);
        // The library button on the audiobook's card opens a dialog that offers the return.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.mediaNuggetLibraryButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View returnButton = latestDialog().findViewById(R.id.dialog_return);
        assertEquals(View.VISIBLE, returnButton.getVisibility());

        returnButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = latestDialog();
        assertEquals(app.getString(R.string.remove_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.await(() -> grid.getAdapter().getCount() == 2);
        assertEquals(List.of(video.title), cardTitles());
        // The title stays in the service's records, marked with a deleted date.
        assertNotNull(service.getMedia(audiobook.mediaId).deletedDate);
    }

    @Test
    public void anErrorTheServiceReportsWhileTheBookshelfIsOpenIsShown() throws Exception {
        start();
        // The stub has no such title, so the add fails while the bookshelf is showing.
        service.addMedia(server.baseUrl() + "/library/riverside/borrow/no-such-title.odm", false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_add_title), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void pullingTheShelfDownSyncsAndTheNoticeGoesWhenTheSyncEnds() throws Exception {
        TestApp.borrow(server, AUDIOBOOK);
        OmcApplication.getInstance().setAccount(new Account("reader", "reading", null, null, null, null));
        start();
        // Listening starts before the pull, so the end broadcast is caught.
        List<Intent> ended = TestApp.listen("OneSyncEnded");
        View overlay = activity.findViewById(R.id.processingOverlay);
        synchronized (server.data) { // the sync waits for the server until the notice is seen
            // Down at y 10, a move to y 400, then up: a 390 px pull down the grid.
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, 400, 0));
            grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, 400, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertEquals(app.getString(R.string.syncing), ((TextView) activity.findViewById(R.id.processingText)).getText().toString());
        }

        // Once the lock is released the sync can finish, and both its end broadcast and the
        // overlay going away are awaited.
        TestApp.await(() -> !ended.isEmpty() && overlay.getVisibility() == View.GONE);
    }

    @Test
    public void signedOutTheMenuOpensTheSetupToSignIn() throws Exception {
        start();
        // No account is set in this test, so the first menu item is sign in.
        Menu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertEquals(app.getString(R.string.sign_in), menu.getItem(0).getTitle().toString());
        activity.onOptionsItemSelected(menu.getItem(0));
        // Selecting it starts the setup activity.
        assertEquals(Activity_SetupOverDrive.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
