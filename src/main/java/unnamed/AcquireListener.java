package unnamed;

import android.app.Activity;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The download offer's yes: the title's parts that are not on the device are queued.
 */
public class AcquireListener extends ServiceActionListener {
    private final MediaNugget media;

    public AcquireListener(Activity activity, MediaNugget media) {
        super(activity);
        this.media = media;
    }

    /**
     * The same queueing as AcquireConfirmListener. Only the prompt that leads here differs.
     */
    @Override
    protected void act(OmcService service) throws Exception {
        ToastUtils.queueParts(service, media);
    }
}
