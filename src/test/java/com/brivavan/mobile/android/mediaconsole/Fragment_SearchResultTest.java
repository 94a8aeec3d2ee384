/*
 * Robolectric tests for keyword search over a catalogue that `setUp` writes as XML and hands to
 * the server through the `stubserver.data` system property. The test class registers itself on the
 * default `EventBus`, so each `SearchResult` the search screen posts lands in `posted`. The tests
 * check the results through those events and against what the activity shows. They cover paging
 * through two result pages, opening a title, and recreating the activity before the first page
 * arrives. The static `library` helper builds the library parcel that this file and
 * `Fragment_LibraryTitleDetailsTest` put into their intents.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.SearchResult;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Fragment_SearchResultTest {
    private StubServer server;
    /**
     * Results in the order the bus delivered them. Tests wait on its size, so index 0 is the first
     * page and index 1 the second.
     */
    private final List<SearchResult> posted = new ArrayList<>();

    static Library library(String id) {
        // Gson's `fromJson` reads leniently, which lets the JSON use bare names and single quotes.
        // Only the id and the two colours are set, and the primary colour is the one the details
        // test expects on its button.
        return new Gson().fromJson("{id:'" + id + "',colors:{primary:{value:'#1F5F8B'},secondary:{value:'#F2A33A'}}}", Library.class);
    }

    /**
     * The greenrobot bus finds this method by its `onEvent` name and parameter type once
     * `register(this)` has run in `setUp`.
     */
    public void onEvent(SearchResult result) {
        posted.add(result);
    }

    /** A library of 25 gardening titles and 3 others, so that a search takes more than one page. */
    @Before
    public void setUp() throws Exception {
        // Worked count: titles 1 to 25 are named `Garden Notes n` and titles 26 to 28 are named
        // `River Tales n`. A "garden" search should therefore match 25 of the 28 titles, each in
        // library `oakdale` with one copy.
        StringBuilder xml = new StringBuilder("<catalogue><library id='7' key='oakdale' name='Oakdale' colour='#1F5F8B' accent='#F2A33A'/>");
        for (int i = 1; i <= 28; i++) {
            xml.append(String.format("<title id='t%d' type='ebook' formats='open-epub' libraries='oakdale' copies='1' colour='#888888'>"
                    + "<name>%s %d</name><creator role='Author'>Ann Lee</creator></title>", i, i <= 25 ? "Garden Notes" : "River Tales", i));
        }
        File data = File.createTempFile("catalogue", ".xml");
        Files.writeString(data.toPath(), xml + "</catalogue>");
        // The property is set only around `TestApp.start` and cleared at once, so it does not stay
        // set for later tests in the same JVM.
        System.setProperty("stubserver.data", data.getPath());
        server = TestApp.start();
        System.clearProperty("stubserver.data");
        // Registration comes after the server starts, so only results posted during the test
        // itself are collected.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        TestApp.stop(server);
    }

    @Test
    public void keywordSearchPagesThroughMatchingTitlesAndOpensOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Library_Search.class)
                .putExtra("Library", library("oakdale")).putExtra("Keywords", "garden");
        ActivityController<Activity_Library_Search> controller = Robolectric.buildActivity(Activity_Library_Search.class, intent).setup();
        Activity_Library_Search activity = controller.get();
        // The search runs after setup returns, so the first page is awaited through the bus rather
        // than read from the views.
        TestApp.await(() -> posted.size() == 1);

        SearchResult first = posted.get(0);
        assertEquals("garden", first.query);
        assertEquals(25, first.totalItems);
        assertEquals(1, first.paging.page.value);
        assertEquals("25 titles", ((TextView) activity.findViewById(R.id.countText)).getText().toString());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.resultList);
        assertEquals(first.items.size(), list.getAdapter().getItemCount());
        // Fewer than 25 items on the first page is what makes the paging below meaningful. The
        // count text still reports the full total of 25.
        assertTrue(first.items.size() < 25);

        Spinner pages = (Spinner) activity.findViewById(R.id.pageSpinner);
        // Two spinner entries mean the 25 matches fit in two pages. Selecting index 1 asks for
        // page 2, which arrives as a second posted result.
        assertEquals(2, pages.getCount());
        pages.setSelection(1);
        TestApp.await(() -> posted.size() == 2);

        SearchResult second = posted.get(1);
        assertEquals(2, second.paging.page.value);
        // The two pages together hold all 25 matches, and the loop after this checks that no id
        // appears on both.
        assertEquals(25, first.items.size() + second.items.size());
        List<String> ids = new ArrayList<>();
        for (MediaItem item : first.items) {
            assertTrue(item.title.startsWith("Garden Notes"));
            ids.add(item.id);
        }
        for (MediaItem item : second.items) {
            assertTrue(item.title.startsWith("Garden Notes"));
            assertFalse(ids.contains(item.id));
        }
        // The adapter is swapped to the second page asynchronously, so the test waits until its
        // count matches and a row is laid out before clicking row 0.
        TestApp.await(() -> list.getAdapter().getItemCount() == second.items.size() && list.getChildCount() > 0);

        list.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Library_TitleDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(second.items.get(0).id, details.getStringExtra("TitleId"));
        assertNotNull(details.getParcelableExtra("Library"));
        controller.pause().stop().destroy();
    }

    @Test
    public void turningTheScreenBeforeTheFirstPageArrivesKeepsTheSearch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Library_Search.class)
                .putExtra("Library", library("oakdale")).putExtra("Keywords", "garden");
        ActivityController<Activity_Library_Search> controller;
        // the stand-in answers once its data is free again
        synchronized (server.data) {
            // Setup and recreate both happen while the test holds the monitor on `server.data`.
            // Per the note above, the first page cannot come back until the old activity is gone,
            // and the count is then checked on the recreated one.
            controller = Robolectric.buildActivity(Activity_Library_Search.class, intent).setup();
            controller.recreate();
        }
        TextView count = (TextView) controller.get().findViewById(R.id.countText);
        // The count shows 25 only if the search survives the recreate and its result reaches the
        // new activity's views.
        TestApp.await(() -> count.getText().toString().equals("25 titles"));
        controller.pause().stop().destroy();
    }
}
