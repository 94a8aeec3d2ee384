package unnamed;

import android.app.Activity;
import android.app.Dialog;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The title actions' open: the title opens in its player or reader, streamed when not downloaded.
 */
public class ItemStreamListener extends ServiceActionListener {
    private final MediaNugget media;
    private final Dialog dialog;

    public ItemStreamListener(Activity activity, MediaNugget media, Dialog dialog) {
        super(activity);
        this.media = media;
        this.dialog = dialog;
    }

    @Override
    protected void act(OmcService service) throws Exception {
        // The actions dialog closes before the player or reader opens.
        dialog.dismiss();
        ToastUtils.stream(activity, media, service);
    }
}
