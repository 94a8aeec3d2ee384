/*
 * Robolectric tests for the title details screen, each run against a local StubServer that
 * `TestApp.start` brings up in `setUp` and `TestApp.stop` shuts down in `tearDown`. Each test
 * opens `Activity_Library_TitleDetails` through `open`, which records the controller so `tearDown`
 * can destroy the activity. The tests poll with `TestApp.await` until the asynchronously loaded
 * details reach the views, then assert on what they show. They also check the intents it starts: a
 * creator search, the title's web page whose file link lands the title in the service's
 * collection, a failure toast for an unknown id, and the related-titles tab.
 */
package com.brivavan.mobile.android.mediaconsole;

import static com.brivavan.mobile.android.mediaconsole.Fragment_SearchResultTest.library;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Fragment_LibraryTitleDetailsTest {
    /**
     * Title ids looked up in the server's catalogue: the tests expect `KEEPER` in the riverside
     * library with a copy free and `BRIDGES_OUT` in hillcrest with its only copy on loan.
     */
    private static final String KEEPER = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";
    private static final String BRIDGES_OUT = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c003";

    private StubServer server;
    /**
     * Every controller built by `open`, in order, so `tearDown` can take each activity through
     * pause, stop and destroy even when a test opens two.
     */
    private final List<ActivityController<Activity_Library_TitleDetails>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
    }

    @After
    public void tearDown() throws Exception {
        // Activities are destroyed before the server stops, so none of them is left holding work
        // against a server that is gone.
        for (ActivityController<Activity_Library_TitleDetails> c : opened) c.pause().stop().destroy();
        TestApp.stop(server);
    }

    /**
     * Builds the intent the search list sends, with the library parcel from
     * `Fragment_SearchResultTest.library` and the title id as extras.
     */
    private Activity_Library_TitleDetails open(String library, String titleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Library_TitleDetails.class)
                .putExtra("Library", library(library)).putExtra("TitleId", titleId);
        // `setup()` runs create, start and resume. The newest controller is the last element, so
        // `get()` on it returns the activity just built.
        opened.add(Robolectric.buildActivity(Activity_Library_TitleDetails.class, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    private static String text(Activity_Library_TitleDetails activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheTitleWithBorrowOrPlaceHoldAndTheCreatorOpensASearch() throws Exception {
        Activity_Library_TitleDetails keeper = open("riverside", KEEPER);
        // Setup returns before the details come back, so the title text is polled until it is
        // non-empty before anything is asserted.
        TestApp.await(() -> !text(keeper, R.id.pane_titleText).isEmpty());

        assertEquals("The Lighthouse Keeper's Year", text(keeper, R.id.pane_titleText));
        assertEquals("by Edith Marlow", text(keeper, R.id.pane_creatorText));
        assertEquals("Audiobook", text(keeper, R.id.pane_formatText));
        assertEquals("Borrow", text(keeper, R.id.primaryButton));
        // The expected colour is the primary colour that `library()` puts into the library parcel,
        // so the button takes its background from the library rather than from a fixed resource.
        assertEquals(Color.parseColor("#1F5F8B"), ((ColorDrawable) keeper.findViewById(R.id.primaryButton).getBackground()).getColor());

        keeper.findViewById(R.id.pane_creatorText).performClick();
        // Robolectric records started activities instead of launching them, so the creator click
        // is checked through the intent it queued.
        Intent search = shadowOf(keeper).getNextStartedActivity();
        assertEquals(Activity_Library_Search.class.getName(), search.getComponent().getClassName());
        assertEquals("Edith Marlow", ((MediaCreator) search.getParcelableExtra("Creator")).name);

        // The only copy is out on loan.
        Activity_Library_TitleDetails bridges = open("hillcrest", BRIDGES_OUT);
        TestApp.await(() -> !text(bridges, R.id.pane_titleText).isEmpty());
        assertEquals("Place Hold", text(bridges, R.id.primaryButton));
    }

    @Test
    public void borrowOpensTheTitlesPageWhoseFileLinkPutsTheTitleOnTheBookshelf() throws Exception {
        OmcService service = TestApp.bindService();
        Activity_Library_TitleDetails keeper = open("riverside", KEEPER);
        TestApp.await(() -> !text(keeper, R.id.pane_titleText).isEmpty());
        keeper.findViewById(R.id.primaryButton).performClick();

        Intent site = shadowOf(keeper).getNextStartedActivity();
        assertEquals(Activity_Webview.class.getName(), site.getComponent().getClassName());
        // The recorded intent is built into a real `Activity_Webview`. Idling the main looper then
        // lets any load it posted run before the last loaded URL is read.
        WebView web = (WebView) Robolectric.buildActivity(Activity_Webview.class, site).setup().get().findViewById(R.id.wv_WebView);
        shadowOf(Looper.getMainLooper()).idle();
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/library/riverside/title/" + KEEPER, page);

        // The page's Borrow link, followed as the web view follows it.
        Matcher link = Pattern.compile("href=\"([^\"]+\\.odm)\"").matcher(new String(new URL(page).openStream().readAllBytes(), UTF_8));
        assertTrue(link.find());
        // Robolectric's web view does not follow links, so the client's `shouldOverrideUrlLoading`
        // is called directly with the full URL, as a tap on the link would call it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.baseUrl() + link.group(1));
        // `searchMedia` is queried with the sort currently set in `AppSettings`, and polled until
        // the borrowed title shows up.
        String sort = AppSettings.getCollectionSortType(keeper).name();
        TestApp.await(() -> !service.searchMedia(sort, false).isEmpty());
        assertEquals("The Lighthouse Keeper's Year", service.searchMedia(sort, false).get(0).title);
    }

    @Test
    public void unknownTitleEndsInTheDetailCallbackFailure() throws Exception {
        Activity_Library_TitleDetails activity = open("riverside", "no-such-title");
        // An unknown id is expected to make the activity finish on its own, so the test waits for
        // `isFinishing` before checking the toast and the still-empty title.
        TestApp.await(activity::isFinishing);
        assertEquals(activity.getString(R.string.title_details_unavailable), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(activity, R.id.pane_titleText));
    }

    @Test
    public void relatedTitlesAppearUnderRecommended() throws Exception {
        Activity_Library_TitleDetails activity = open("riverside", KEEPER);
        TestApp.await(() -> !text(activity, R.id.pane_titleText).isEmpty());

        ((ViewPager) activity.findViewById(R.id.tabbedPanelPager)).setCurrentItem(2);
        // Item 2 is the third tab. Its list may not be inflated yet, so the wait checks that the
        // view exists and holds exactly two rows.
        TestApp.await(() -> activity.findViewById(R.id.resultList) != null
                && ((RecyclerView) activity.findViewById(R.id.resultList)).getChildCount() == 2);

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.resultList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.resultTitle)).getText().toString());
        }
        // The order is asserted as well as the contents, so the rows must appear in this sequence.
        assertEquals(List.of("Salt and Lanterns", "The Clockmaker's Garden"), titles);
    }
}
