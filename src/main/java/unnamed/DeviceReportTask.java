package unnamed;

import android.content.Intent;

/**
 * Puts this device (its hashed id and name) on the account's device list. Takes the context, the
 * service, the device's account address and the device JSON; ends with the OneDevicePut
 * broadcast, whose "success" extra tells whether the server took it.
 */
public class DeviceReportTask extends ApiTask {

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread after ApiTask's work and sends through the context ApiTask kept.
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.OneDevicePut");
        intent.putExtra("success", success.booleanValue());
        context.sendBroadcast(intent);
    }
}
