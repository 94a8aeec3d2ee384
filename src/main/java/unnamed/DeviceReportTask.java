package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcService;

import org.json.JSONObject;

/**
 * Puts this device (its hashed id and name) on the account's device list. Takes the context, the
 * service, the device's account address and the device JSON; ends with the OneDevicePut
 * broadcast, whose "success" extra tells whether the server took it.
 */
public class DeviceReportTask extends AsyncTask<Object, Void, Boolean> {
    private Context context;

    @Override
    protected Boolean doInBackground(Object... params) {
        context = (Context) params[0];

        try {
            return new BookmarkApi(context, (OmcService) params[1]).sendJson((String) params[2], (JSONObject) params[3]);
        } catch (Throwable t) {
            ErrorLogger.log(5032, t);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.OneDevicePut");
        intent.putExtra("success", success.booleanValue());
        context.sendBroadcast(intent);
    }
}
