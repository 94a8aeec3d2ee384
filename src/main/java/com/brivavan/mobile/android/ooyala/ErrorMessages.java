package com.brivavan.mobile.android.ooyala;

import android.content.Context;
import android.net.Uri;

import com.brivavan.mobile.android.mediaconsole.framework.Media;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import unnamed.StreamUtil;

/**
 * The streaming video title's token requests and the messages of their errors.
 */
public final class ErrorMessages {

    /**
     * Asks the title's token URL (its GetTokenURL), naming the checkout by the identifiers kept
     * in its rights' license. With play, the answer is the playback information of the part that
     * query names ("part=N&time=S"); without, it only tells whether the title may still be
     * watched (and its new expiration date). An error answer holds errorCode and errorMessage.
     */
    public static JSONObject requestToken(Context context, Media media, String query, boolean play) throws Exception {
        // Throws when the license is not a JSON object. A missing id is sent as an empty string.
        JSONObject ids = new JSONObject(media.rights.license);
        String url = Uri.parse(media.rights.licenseAcquisitionUrl).buildUpon()
                .appendQueryParameter("AcquisitionID", ids.optString("AcquisitionID"))
                .appendQueryParameter("UserID", ids.optString("UserID"))
                .appendQueryParameter("VUID", ids.optString("VUID"))
                .appendQueryParameter("play", String.valueOf(play)).build().toString();
        // query goes in raw after the encoded parameters, so it must already be encoded.
        if (query.length() > 0) {
            url = url + "&" + query;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            // Any answer outside 2xx is read from the error stream, so an error body is parsed as
            // JSON like a success.
            InputStream in = connection.getResponseCode() / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            return new JSONObject(StreamUtil.readText(in));
        } finally {
            // The connection is closed even when reading or parsing throws.
            connection.disconnect();
        }
    }

    /** The message of an error answer, as "message (code)". */
    public static String getMessage(JSONObject result) {
        // errorMessage "Expired" with errorCode "42" gives "Expired (42)". An absent field prints
        // as empty, as in " (42)".
        return String.format("%s (%s)", result.optString("errorMessage"), result.optString("errorCode"));
    }
}
