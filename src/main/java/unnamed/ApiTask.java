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
    protected Context context;

    @Override
    protected Boolean doInBackground(Object... params) {
        // Outside the try, so a wrong first argument throws instead of giving FALSE; subclasses
        // broadcast with this context.
        context = (Context) params[0];

        try {
            return new BookmarkApi(context, (OmcService) params[1]).sendJson((String) params[2], (JSONObject) params[3]);
        } catch (Throwable t) {
            // Any failure, errors included, is logged as 5030 and reported as FALSE.
            ErrorLogger.log(5030, t);
            return Boolean.FALSE;
        }
    }
}
