package unnamed;

import android.util.Base64;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address of the library service and the HTTP session that goes with it: the cookies its
 * servers set, which every HttpRequest made with this source sends back.
 */
public class UrlSource {
    private final String url;

    /**
     * Insertion-ordered, so the cookies keep the order they were put in.
     */
    final Map<String, String> cookies = new LinkedHashMap<String, String>();

    public UrlSource(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Signs a request for the account: an account without a password holds a token, sent as a
     * bearer; one with a password sends its user name and password. No account, no signature.
     */
    public static void sign(Account account, HttpRequest request) {
        if (account == null) {
            return;
        }
        // A null password marks a token account, and the user name field holds the token itself.
        if (account.getPassword() == null) {
            request.setHeader("Authorization", "Bearer " + account.getUserName());
        } else {
            String pair = account.getUserName() + ":" + account.getPassword();
            // NO_WRAP keeps the encoded pair on one line, as a header value needs.
            request.setHeader("Authorization", "Basic " + Base64.encodeToString(pair.getBytes(), Base64.NO_WRAP));
        }
    }
}
