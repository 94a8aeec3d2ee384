package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.OmcService;

import org.json.JSONObject;

/**
 * The setup screens' work with the account server. As a task (parameters: { context, partner id,
 * app name }) it authorizes the device off the main thread and gives whether the device now
 * holds its token; the setup fragments' tasks take that up in onPostExecute.
 */
public abstract class SetupTask extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        // Only params[0], the context, is read here; the result is whether a token is now held.
        return Boolean.valueOf(authorize((Context) params[0]));
    }

    /**
     * Authorizes the device without a library account: a device that holds no token gets the
     * app's own from the account server. False when the server gives none.
     */
    public static boolean authorize(Context context) {
        // A token already held is kept; the server is asked only when there is none.
        if (AppSettings.getOneToken(context) != null) {
            return true;
        }
        String token = BookmarkApi.fetchAccountToken(context);
        if (token == null) {
            return false;
        }
        // Stored only when the server gave one, so a failed fetch leaves no token and the next
        // call asks again.
        AppSettings.setOneToken(context, token);
        return true;
    }

    /**
     * The session that the sign-in pages hand over once the user is signed in
     * (".../account/signin/done?session=..."), or null for any other address.
     */
    public static String getSession(String url) {
        // Anything thrown while parsing, such as for a null url, gives null.
        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            // Only the path's end is matched: ".../x/account/signin/done?session=abc" gives "abc",
            // and an empty session gives null.
            if (path != null && path.endsWith("/account/signin/done")) {
                String session = uri.getQueryParameter("session");
                return session != null && session.length() > 0 ? session : null;
            }
        } catch (Throwable e) {
            // not an address of the sign-in pages
        }
        return null;
    }

    /**
     * Signs in with the session of the sign-in pages: its token becomes the account (kept and
     * stored), the account's name is stored, and the device is put on the account's device list
     * (the OneDevicePut broadcast follows); null then. A session that can't be used leaves no
     * account behind and gives its failure: an AuthException when the account server refuses it.
     */
    public static Throwable signIn(Context context, OmcService service, String session) {
        OmcApplication application = OmcApplication.getInstance();
        try {
            // The account is set before the requests that follow; any failure below clears it
            // again, so no half-made account remains.
            application.setAccount(new Account(session));
            JSONObject status = new BookmarkApi(context, service).fetchJson(UrlBuilder.ACCOUNT_STATUS);
            if (status == null) {
                throw new IllegalStateException("no account status");
            }
            // The email is stored when the status has one; a missing or null email falls back to
            // the name, or "" when the name is missing too.
            AppSettings.setOneName(context, status.isNull("email") ? status.optString("name") : status.getString("email"));
            BookmarkApi.reportDevice(context, service);
            return null;
        } catch (Throwable e) {
            // Any Throwable, errors included, is logged and returned, never thrown.
            ErrorLogger.log(5037, e);
            application.setAccount(null);
            return e;
        }
    }
}
