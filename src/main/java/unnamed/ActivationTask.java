package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcService;

import org.json.JSONObject;

/**
 * Stores this device's eBook activation with the account, so that the account knows which device
 * holds it. Takes the context, the service, the device address and the activation JSON; ends
 * with the OneActivationPut broadcast, whose "success" extra tells whether the server took it.
 */
public class ActivationTask extends AsyncTask<Object, Void, Boolean> {
    private Context context;

    @Override
    protected Boolean doInBackground(Object... params) {
        context = (Context) params[0];

        try {
            return new BookmarkApi(context, (OmcService) params[1]).sendJson((String) params[2], (JSONObject) params[3]);
        } catch (Throwable t) {
            ErrorLogger.log(5030, t);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.OneActivationPut");
        intent.putExtra("success", success.booleanValue());
        context.sendBroadcast(intent);
    }
}
