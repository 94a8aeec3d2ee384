package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcService;

import org.json.JSONObject;

/**
 * Sends one JSON call to the account server off the main thread: { context, service, url, json };
 * an empty JSON object makes it a DELETE.
 */
public class ApiTask extends AsyncTask<Object, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            BookmarkApi api = new BookmarkApi((Context) params[0], (OmcService) params[1]);
            return api.sendJson((String) params[2], (JSONObject) params[3]);
        } catch (Throwable t) {
            ErrorLogger.log(5030, t);
            return Boolean.FALSE;
        }
    }
}
