package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.brivavan.mobile.android.mediaconsole.OmcService;

/**
 * The sign-out confirm's yes: the account and the device's activation are cleared.
 */
public class SignOutListener implements DialogInterface.OnClickListener {
    private final OmcService service;

    public SignOutListener(OmcService service, Activity activity) {
        this.service = service;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // All clearing is left to the service; nothing here checks whether it succeeded.
        service.deactivate();
    }
}
