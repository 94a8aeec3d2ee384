package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcService;

import org.json.JSONObject;

/**
 * Asks the account which device holds its eBook activation. Takes the context, the service and
 * the device address. With register set, an activated device that the account does not list yet
 * stores its activation there. Ends with the OneActivationGet broadcast, whose "registered" extra
 * tells whether the account lists this device.
 */
public class DeviceCheckTask extends AsyncTask<Object, Void, Boolean> {
    private final boolean register;

    private Context context;

    public DeviceCheckTask(boolean register) {
        this.register = register;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Kept so onPostExecute can send the broadcast through it.
        context = (Context) params[0];
        OmcService service = (OmcService) params[1];
        boolean registered = false;

        try {
            JSONObject device = new BookmarkApi(context, service).fetchJson((String) params[2]);
            String deviceId = DeviceUtil.getDeviceId(context, true);
            // Compared in hashed form, as the account stores it; with no device record the device
            // counts as not registered.
            registered = device != null && deviceId.equals(device.optString("registeredDeviceId"));

            // Activates only when asked to, when the account does not list this device, and when
            // the device holds stored credentials.
            if (!registered && register && ActivationStore.loadCredentials(context) != null) {
                BookmarkApi.activateDevice(context, service, null, AppSettings.getClientId(context).toString());
            }
        } catch (Throwable t) {
            // On any failure the task still returns and broadcasts registered as found so far.
            ErrorLogger.log(5034, t);
        }

        return registered;
    }

    @Override
    protected void onPostExecute(Boolean registered) {
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.OneActivationGet");
        intent.putExtra("registered", registered.booleanValue());
        context.sendBroadcast(intent);
    }
}
