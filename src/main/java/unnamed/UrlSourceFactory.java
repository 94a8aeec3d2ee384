package unnamed;

import android.content.Context;

/** Makes the UrlSource of the library setup: the service's page for choosing a library. */
public final class UrlSourceFactory {
    public static UrlSource create(Context context) {
        // The loaded base never ends in "/", so this joins with a single slash.
        return new UrlSource(UrlBuilder.load(context) + "/libraries");
    }
}
