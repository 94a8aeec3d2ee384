package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.framework.AuthException;
import com.brivavan.mobile.android.mediaconsole.framework.ServerException;

import org.json.JSONObject;

/**
 * The addresses of the library service's servers. All of them hang off one base address, the
 * server setting (AppSettings.getServerUrl), and follow it whenever it is set or read.
 */
public final class UrlBuilder {
    /**
     * The server setting's fallback. getActivationUrl compares the loaded base against it, so it
     * must stay written without a trailing slash.
     */
    static final String DEFAULT_BASE_URL = "https://www.media-library.example";

    private static String baseUrl = null;

    /**
     * Rebuilt together by setBaseUrl whenever the base changes; each %s is a placeholder for
     * String.format.
     */
    public static String ACCOUNT_TOKEN_URL;
    public static String TOKEN_URL;
    public static String ACCOUNT_CODE_URL;
    public static String ACCOUNT_STATUS;
    public static String ACCOUNT_BASE_URL;
    public static String DEVICE_URL;
    public static String SOURCES_URL;
    public static String BOOKMARK_URL;
    public static String MEMBER_SIGNUP_URL;

    static {
        // Gives every address a value before any Context is at hand.
        setBaseUrl(DEFAULT_BASE_URL);
    }

    static synchronized void setBaseUrl(String url) {
        url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        if (url.equals(baseUrl)) {
            return;
        }
        baseUrl = url;
        String account = url + "/account/v1";
        ACCOUNT_TOKEN_URL = account + "/token";
        TOKEN_URL = account + "/token%s";
        ACCOUNT_CODE_URL = account + "/activations/%s/devices/%s";
        ACCOUNT_STATUS = account + "/users/me";
        ACCOUNT_BASE_URL = ACCOUNT_STATUS + "/devices/";
        DEVICE_URL = ACCOUNT_STATUS + "/activation";
        SOURCES_URL = ACCOUNT_STATUS + "/sources/%s";
        BOOKMARK_URL = ACCOUNT_STATUS + "/titles/%s/bookmarks/%s";
        MEMBER_SIGNUP_URL = url + "/account/signup";
    }

    /**
     * Reads the setting on every call, so a changed server takes effect at the next address asked
     * for.
     */
    static String load(Context context) {
        setBaseUrl(AppSettings.getServerUrl(context));
        return baseUrl;
    }

    public static UrlSource createSession(Context context) {
        return new UrlSource(load(context));
    }

    public static String getSignInUrl(Context context) {
        return String.format("%s/account/signin?partner=%s", load(context), getPartnerId(context));
    }

    /** The library catalogue API (ApiClient). */
    public static String getCatalogueUrl(Context context) {
        return load(context) + "/catalogue/v1";
    }

    /** A title's page on its library's web site, which borrows the title or places a hold on it. */
    public static String getTitlePageUrl(Context context, String libraryKey, String titleId) {
        return String.format("%s/library/%s/title/%s", load(context), libraryKey, titleId);
    }

    /** The eBook activation service: its own host, or /adept of the server setting once that points elsewhere. */
    public static String getActivationUrl(Context context) {
        String base = load(context);
        return base.equals(DEFAULT_BASE_URL) ? "https://adeactivate.adobe.com/adept" : base + "/adept";
    }

    /** The app's own id with the service: its package name. */
    public static String getPartnerId(Context context) {
        return context.getPackageName();
    }

    /** The account's own name with the service, or "" when there is none. */
    public static String getDefaultEmail(Context context) {
        String name = AppSettings.getOneName(context);
        return name != null ? name : "";
    }

    /** A 401 ends in an AuthException and any other error status in a ServerException with the server's message. */
    public static void checkResponse(Context context, HttpResponse response) throws Exception {
        // Brings the static addresses in line with the current setting.
        load(context);
        int status = response.getStatusCode();
        // Every status below 400, redirects included, counts as success.
        if (status < 400) {
            return;
        }
        String reason = String.format("%d %s", status, response.getBody());
        try {
            // A JSON body with a "message" replaces the status-and-body text; any other body keeps
            // it.
            reason = new JSONObject(response.getBody()).getString("message");
        } catch (Exception e) {
            // not the service's JSON error: the status and body stand
        }
        if (status == 401) {
            throw new AuthException(reason);
        }
        throw new ServerException(reason);
    }
}
