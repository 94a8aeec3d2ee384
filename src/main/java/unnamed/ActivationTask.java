package unnamed;

import android.content.Intent;

/**
 * Stores this device's eBook activation with the account, so that the account knows which device
 * holds it. Takes the context, the service, the device address and the activation JSON; ends
 * with the OneActivationPut broadcast, whose "success" extra tells whether the server took it.
 */
public class ActivationTask extends ApiTask {

    @Override
    protected void onPostExecute(Boolean success) {
        // Receivers match on this exact action string, so it must stay in step with their intent
        // filters.
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.OneActivationPut");
        intent.putExtra("success", success.booleanValue());
        context.sendBroadcast(intent);
    }
}
