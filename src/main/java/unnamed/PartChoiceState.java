package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

/**
 * What the part dialog's buttons act on: the part, its title, the service, the dialog, and whether
 * the third button streams (streamOffered) or cancels.
 */
public class PartChoiceState {
    public final OmcService service;
    public final PartNugget part;
    public final Activity activity;
    public final MediaNugget media;
    public final boolean streamOffered;
    public final AlertDialog dialog;

    /**
     * One instance is shared by the part dialog's button listeners; every field is final and set
     * once when the dialog is built.
     */
    public PartChoiceState(OmcService service, PartNugget part, Activity activity, MediaNugget media, boolean streamOffered, AlertDialog dialog) {
        this.service = service;
        this.part = part;
        this.activity = activity;
        this.media = media;
        this.streamOffered = streamOffered;
        this.dialog = dialog;
    }
}
