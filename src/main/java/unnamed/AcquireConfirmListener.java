package unnamed;

import android.app.Activity;
import android.os.Handler;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The "get this title now" prompt's yes (a bookshelf card's Get button): the title's parts
 * that are not on the device are queued.
 */
public class AcquireConfirmListener extends ServiceActionListener {
    private final MediaNugget media;

    public AcquireConfirmListener(Activity activity, MediaNugget media, Handler handler) {
        super(activity);
        this.media = media;
    }

    /**
     * Runs with the service through ServiceActionListener and queues the same way as
     * AcquireListener.
     */
    @Override
    protected void act(OmcService service) throws Exception {
        ToastUtils.queueParts(service, media);
    }
}
