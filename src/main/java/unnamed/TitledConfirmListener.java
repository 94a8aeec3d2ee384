/*
 * Schedules the title's sync with the chosen action code when the user confirms. The service,
 * action and title are fixed when the dialog is built, and onClick only forwards them.
 */
package unnamed;

import android.content.DialogInterface;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * A titled confirm's yes: the title is synced with the given action (RefreshTask's codes).
 */
public class TitledConfirmListener implements DialogInterface.OnClickListener {
    private final OmcService service;
    /**
     * The action is boxed and is unboxed on click, so a null action throws a NullPointerException
     * there.
     */
    private final Integer action;
    private final MediaNugget media;

    public TitledConfirmListener(OmcService service, Integer action, MediaNugget media) {
        this.service = service;
        this.action = action;
        this.media = media;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        service.scheduleUpdate(media, action.intValue(), true);
    }
}
