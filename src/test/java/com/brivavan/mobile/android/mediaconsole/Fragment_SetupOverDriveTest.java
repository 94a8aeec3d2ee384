/*
 * Robolectric tests for the account setup screen and sign-out, with a local StubServer and a bound
 * `OmcService` prepared in `setUp`. A browser sign-in is played out by hand. `request` sends the
 * HTTP calls the page would make, the cookie goes into `CookieManager`, and the web view client's
 * `onPageFinished` and `shouldOverrideUrlLoading` are called directly, since Robolectric's web
 * view loads nothing. The tests then check the resulting state in `OmcApplication`, `AppSettings`
 * and the service's sources. They cover signing in, skipping with Not now, a later library setup,
 * the retry prompt when the connection fails, a refused session, and signing out from the
 * bookshelf menu.
 */
package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.Account;
import unnamed.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class Fragment_SetupOverDriveTest {
    private StubServer server;
    private Context context;
    /**
     * Bound before any screen opens, so the sources stored by a sign-in can be read back through
     * it.
     */
    private OmcService service;

    @Before
    public void setUp() throws Exception {
        server = TestApp.start();
        context = RuntimeEnvironment.getApplication();
        service = TestApp.bindService();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stop(server);
    }

    /** The setup screen as the bookshelf's library tile opens it (ToastUtils.openSourceSetup). */
    private Activity_SetupOverDrive open() {
        Activity_SetupOverDrive activity = Robolectric.buildActivity(Activity_SetupOverDrive.class,
                new Intent(context, Activity_SetupOverDrive.class)).setup().get();
        // Idling the main looper lets work the fragment posted during setup run, such as the first
        // page load, before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(Activity_SetupOverDrive activity) {
        return (WebView) activity.findViewById(R.id.setupWebView);
    }

    /** What the browser does with a page: a request with the site's cookie, its redirect not followed. */
    private static HttpURLConnection request(String url, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the caller can read the `Location` and `Set-Cookie`
        // headers of the redirect response itself.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (form != null) {
            // With output enabled, `HttpURLConnection` sends the form as a POST body. Without a
            // form the request stays a GET.
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code forces the exchange to complete, so the headers can be read
        // from the returned connection.
        connection.getResponseCode();
        return connection;
    }

    @Test
    public void signingInStoresTheAccountAndItsLibrariesAndReturnsToTheBookshelf() throws Exception {
        Activity_SetupOverDrive activity = open();
        activity.findViewById(R.id.btnSignIn).performClick();
        WebView web = webView(activity);
        String signIn = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/account/signin?partner=" + context.getPackageName(), signIn);
        // Once sign-in starts, step one of the screen is hidden so the web view takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.setupStepOne).getVisibility());

        // the user signs in on the page: the site sets its auth cookie and goes to its home page
        HttpURLConnection posted = request(server.baseUrl() + "/account/signin", null, "username=reader&password=reading");
        String cookie = posted.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(server.baseUrl() + "/", cookie);
        // The site's redirect target is loaded and `onPageFinished` is called by hand, because
        // Robolectric's web view never reports a finished page itself.
        web.loadUrl(posted.getHeaderField("Location"));
        shadowOf(web).getWebViewClient().onPageFinished(web, posted.getHeaderField("Location"));

        // with the cookie the fragment opens the sign-in page again, which hands over the session
        assertEquals(signIn, shadowOf(web).getLastLoadedUrl());
        // `split(";")[0]` keeps only `name=value` from `Set-Cookie`, dropping attributes such as
        // the path, which is the form a `Cookie` request header takes.
        String done = request(signIn, cookie.split(";")[0], null).getHeaderField("Location");
        // `true` means the client handles the hand-over URL itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));

        TestApp.await(activity::isFinishing);
        assertTrue(OmcApplication.getInstance().isSignedIn());
        assertEquals("reader@example.org", AppSettings.getOneName(context));
        List<String> names = new ArrayList<>();
        for (SourceNugget source : service.getSources(false)) names.add(source.name);
        // Exactly one source is expected, taken from the signed-in account's libraries.
        assertEquals(List.of("Riverside Public Library"), names);
    }

    @Test
    public void notNowAuthorizesWithoutAnAccount() throws Exception {
        Activity_SetupOverDrive activity = open();
        activity.findViewById(R.id.btnFragmentClose).performClick();
        TestApp.await(activity::isFinishing);
        // Not now still stores a token, yet `isSignedIn` stays false, so authorizing and signing
        // in are separate states.
        assertNotNull(AppSettings.getOneToken(context));
        assertFalse(OmcApplication.getInstance().isSignedIn());
    }

    @Test
    public void librarySetupAfterNotNowEndsWithTheLibraryStored() throws Exception {
        Activity_SetupOverDrive first = open();
        first.findViewById(R.id.btnFragmentClose).performClick();
        TestApp.await(first::isFinishing);

        // "Add a library": the setup screen opens the library chooser
        Activity_SetupOverDrive activity = open();
        WebView web = webView(activity);
        // After a Not now, opening the screen again goes straight to the library chooser instead
        // of showing the sign-in step.
        assertEquals(server.baseUrl() + "/libraries", shadowOf(web).getLastLoadedUrl());

        // the user picks Hillcrest, signs in on its page and lands on the site's home page
        HttpURLConnection posted = request(server.baseUrl() + "/account/signin", null,
                "username=reader&password=reading&library=hillcrest");
        CookieManager.getInstance().setCookie(server.baseUrl() + "/", posted.getHeaderField("Set-Cookie"));
        web.loadUrl(posted.getHeaderField("Location"));
        shadowOf(web).getWebViewClient().onPageFinished(web, posted.getHeaderField("Location"));

        String signIn = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.baseUrl() + "/account/signin?partner=" + context.getPackageName(), signIn);
        // Same hand-over as in the first test: the cookie from the Hillcrest sign-in is sent to
        // the sign-in page, and its redirect is passed to the client.
        String done = request(signIn, posted.getHeaderField("Set-Cookie").split(";")[0], null).getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));

        TestApp.await(activity::isFinishing);
        assertTrue(OmcApplication.getInstance().isSignedIn());
        List<String> names = new ArrayList<>();
        for (SourceNugget source : service.getSources(false)) names.add(source.name);
        assertTrue(names.contains("Hillcrest County Library"));
    }

    @Test
    public void aLostConnectionOffersToTryAgain() throws Exception {
        Activity_SetupOverDrive activity = open();
        // The server is stopped before Not now is pressed, so the authorization request fails and
        // the connection prompt is expected.
        server.stop();
        activity.findViewById(R.id.btnFragmentClose).performClick();
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.errorInternetConnectionNeeded),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed attempt stores no token, hides the overlay and leaves the activity open so the
        // user can retry.
        assertNull(AppSettings.getOneToken(context));
        assertEquals(View.GONE, activity.findViewById(R.id.setupOverlay).getVisibility());
        assertFalse(activity.isFinishing());

        // Retry while the server is still down brings the prompt back
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Retry shows a new dialog instance, so the wait compares identity rather than checking
        // `isShowing` on the old one.
        TestApp.await(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(context.getString(R.string.errorInternetConnectionNeeded),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // and with the device offline, Retry brings it back at once, where it stays
        AlertDialog offline = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing the active network makes the device look offline. The test then idles only the
        // main looper, with no wait, so the prompt must come back without any request going out.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(offline, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRefusedSessionShowsTheRefusalNotTheConnectionPrompt() throws Exception {
        Activity_SetupOverDrive activity = open();
        activity.findViewById(R.id.btnSignIn).performClick();
        WebView web = webView(activity);
        // A session id the server does not know is passed to the client as the hand-over URL. The
        // client still takes it over and returns `true`.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                server.baseUrl() + "/account/signin/done?session=unknown"));
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.error_sign_in_again),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refusal dialog has a single OK button instead of Retry, and this is what tells it
        // apart from the connection prompt.
        assertEquals(context.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertFalse(OmcApplication.getInstance().isSignedIn());
        assertEquals(View.GONE, activity.findViewById(R.id.setupOverlay).getVisibility());
    }

    @Test
    public void signingOutFromTheBookshelfMenuClearsTheAccount() throws Exception {
        // The account and name are set directly, so the bookshelf starts signed in without going
        // through the setup screen.
        OmcApplication.getInstance().setAccount(new Account("token"));
        AppSettings.setOneName(context, "reader@example.org");
        Activity_Bookshelf shelf = Robolectric.buildActivity(Activity_Bookshelf.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // `clickMenuItem` returns `true` only if the bookshelf handled the sign-out item. A
        // confirmation dialog must then be accepted before anything is cleared.
        assertTrue(shadowOf(shelf).clickMenuItem(R.id.action_sign_out));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(OmcApplication.getInstance().isSignedIn());
        // Signing out clears authorization as well as the account and the stored name.
        assertFalse(OmcApplication.getInstance().isAuthorized());
        assertNull(AppSettings.getOneName(context));
    }
}
