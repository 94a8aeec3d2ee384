/*
 * Deletes a title once the delete action is chosen: act() closes the actions dialog, then asks the
 * service to delete the media by its numeric id, with false as the second argument.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

/**
 * The title actions' delete: the title and its files are deleted.
 */
public class ItemDeleteListener extends ServiceActionListener {
    private final MediaNugget media;
    private final Dialog dialog;

    public ItemDeleteListener(Activity activity, MediaNugget media, SourceNugget source, Dialog dialog) {
        super(activity);
        this.media = media;
        this.dialog = dialog;
    }

    @Override
    protected void act(OmcService service) throws Exception {
        // The dialog is closed before the service call, so it goes away even if the delete throws.
        dialog.dismiss();
        service.deleteMedia(media.mediaId.intValue(), false);
    }
}
