/*
 * Robolectric tests of the activity that shows a library's site in a WebView, run against a local
 * StubServer that TestApp.start launches before each test and TestApp.stop shuts down after. Each
 * test opens Activity_Webview with the library's address as its "url" extra and idles the main
 * looper. It then drives the view through ShadowWebView and the WebViewClient's callbacks, since
 * no real page loads. Tests that need the library's name, colours or search first save the
 * riverside source through the service bound in setUp. Waits on background work go through
 * TestApp.await, which keeps running the main looper.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Fragment_WebviewTest {
    private static final String AUDIOBOOK = "3f6c1d2a-8b4e-4c71-9e2a-5d0b7a61c001";

    private StubServer server;
    private Context context;
    private OmcService service;
    private String library;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        // The trailing slash lets tests append "title/" and "borrow/" paths directly; the same
        // string is saved as the source's websiteUrl and compared with the WebView's last loaded
        // URL.
        library = server.baseUrl() + "/library/riverside/";
        // Bound after the server setting is pointed at the server, so any activity that binds gets
        // this same service and sees what tests save through it.
        service = TestApp.bindService();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    /** The library's site as the bookshelf's library tile opens it (ToastUtils.openSource). */
    private Activity_Webview open() {
        // setup() runs create, start and resume; idling afterwards delivers what the activity
        // posted while starting, before the caller inspects it.
        Activity_Webview activity = Robolectric.buildActivity(Activity_Webview.class,
                new Intent(context, Activity_Webview.class).putExtra("url", library)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity_Webview activity) {
        return (WebView) activity.findViewById(R.id.wv_WebView);
    }

    private void saveRiverside() {
        SourceNugget riverside = new SourceNugget();
        riverside.isLibrary = true;
        riverside.nameId = "riverside";
        riverside.name = "Riverside Public Library";
        riverside.websiteUrl = library;
        service.saveSource(riverside, false, false);
    }

    @Test
    public void theLibraryTileOpensItsSiteWithTheRefererAndTheAppsUserAgent() throws Exception {
        saveRiverside();
        Activity_Bookshelf shelf = Robolectric.buildActivity(Activity_Bookshelf.class).setup().get();
        GridView grid = (GridView) shelf.findViewById(R.id.cardGrid);
        // Until loading ends the adapter may not yet hold the saved library, so the tile is taken
        // only after that.
        TestApp.await(() -> shelf.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        int tile = grid.getAdapter().getCount() - 1;
        // getView builds the tile's view so the click listener gets a real view; position and id
        // are both the tile index.
        grid.performItemClick(grid.getAdapter().getView(tile, null, grid), tile, tile);

        Intent site = shadowOf(shelf).getNextStartedActivity();
        assertEquals(Activity_Webview.class.getName(), site.getComponent().getClassName());
        WebView web = webView(Robolectric.buildActivity(Activity_Webview.class, site).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowWebView shadow = shadowOf(web);
        assertEquals(library, shadow.getLastLoadedUrl());
        // The page must be requested with the library's address and a Referer header, not just the
        // bare URL.
        assertEquals("http://referer.example", shadow.getLastAdditionalHttpHeaders().get("Referer"));
        // The leading space in the check requires the app's token to follow other text in the user
        // agent rather than replace it.
        assertTrue(web.getSettings().getUserAgentString().contains(" MediaConsole/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void theLibrarysNameReadsWholeBesideALongPageTitle() {
        saveRiverside();
        Activity_Webview activity = open();
        WebView web = webView(activity);
        // the page's title (the host's WebView gives its address) fills the toolbar's title
        shadowOf(web).getWebViewClient().onPageFinished(web, library);
        shadowOf(Looper.getMainLooper()).idle();

        // The library's name is shown as the selected view of the action bar's filter spinner, not
        // as plain title text.
        Spinner spinner = (Spinner) activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
        TextView name = (TextView) spinner.getSelectedView();
        assertEquals("Riverside Public Library", name.getText().toString());
        assertEquals(0, name.getLayout().getEllipsisCount(0));
    }

    @Test
    public void theSearchActionOpensTheResultsOfTheSpinnersLibrary() throws Exception {
        saveRiverside();
        Activity_Webview activity = open();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, library, null);
        MenuItem search = activity.toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("harbour", true);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        TestApp.await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent results = shadowOf(activity).getNextStartedActivity();
        // The Library parcelable carries the library's colours; the expected primary value comes
        // from the server's data for riverside.
        assertEquals("#1F5F8B", ((Library) results.getParcelableExtra("Library")).colors.primary.value);
        TextView count = (TextView) Robolectric.buildActivity(Activity_Library_Search.class, results).setup().get().findViewById(R.id.countText);
        TestApp.await(() -> count.getText().length() > 0);
        assertEquals("2 titles", count.getText().toString());
    }

    @Test
    public void aTitleFileLinkImportsTheTitleWhileAPageLinkStaysInTheWebView() throws Exception {
        Activity_Webview activity = open();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // false keeps an ordinary page link in the WebView; true means the activity took the .odm
        // link over to import the title itself.
        assertFalse(client.shouldOverrideUrlLoading(web, library + "title/" + AUDIOBOOK));
        assertTrue(client.shouldOverrideUrlLoading(web, library + "borrow/" + AUDIOBOOK + ".odm"));
        shadowOf(Looper.getMainLooper()).idle();
        // Right after the override the progress overlay shows, and it hides once the import ends.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pv_OverlayProgress).getVisibility());

        TestApp.await(() -> activity.findViewById(R.id.pv_OverlayProgress).getVisibility() == View.GONE);
        List<String> titles = new ArrayList<>();
        for (MediaNugget media : service.searchMedia(AppSettings.getCollectionSortType(context).name(), false)) titles.add(media.title);
        assertEquals(List.of("The Lighthouse Keeper's Year"), titles);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_OverlayText).getVisibility());
        // No overlay text means no error, and the last loaded URL is still the library page, so
        // the WebView never navigated to the .odm address.
        assertEquals(library, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void theBackAndForwardItemsFollowTheHistory() {
        Activity_Webview activity = open();
        WebView web = webView(activity);
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ShadowWebView shadow = shadowOf(web);
        WebViewClient client = shadow.getWebViewClient();

        // With history [library, title] the back item shows and forward hides; after going back
        // the index is 0, so only forward shows, and going forward restores the first state.
        shadow.pushEntryToHistory(library);
        shadow.pushEntryToHistory(library + "title/" + AUDIOBOOK);
        client.onPageStarted(web, library + "title/" + AUDIOBOOK, null);
        assertTrue(menu.findItem(R.id.action_back).isVisible());
        assertFalse(menu.findItem(R.id.action_forward).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
        client.onPageStarted(web, library, null);
        assertEquals(library, web.getUrl());
        assertFalse(menu.findItem(R.id.action_back).isVisible());
        assertTrue(menu.findItem(R.id.action_forward).isVisible());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_forward));
        client.onPageStarted(web, library + "title/" + AUDIOBOOK, null);
        assertTrue(menu.findItem(R.id.action_back).isVisible());
        assertFalse(menu.findItem(R.id.action_forward).isVisible());
    }

    @Test
    public void offlineTheOverlaySaysSoAndNoPageLoads() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity is created.
        shadowOf(manager).setActiveNetworkInfo(null);
        Activity_Webview activity = open();

        TextView overlay = (TextView) activity.findViewById(R.id.tv_OverlayText);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(context.getString(R.string.no_internet_connection), overlay.getText().toString());
        // Offline the WebView is never asked to load anything, so its last loaded URL stays null.
        assertEquals(null, shadowOf(webView(activity)).getLastLoadedUrl());
    }
}
