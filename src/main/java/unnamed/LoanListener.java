/*
 * Opens the title's library: act() looks up the source by the title's numeric source id and passes
 * it, with the service, to ToastUtils.openSource.
 */
package unnamed;

import android.app.Activity;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The borrow prompt's yes: the title's library opens, where it is borrowed.
 */
public class LoanListener extends ServiceActionListener {
    private final MediaNugget media;

    public LoanListener(Activity activity, MediaNugget media) {
        super(activity);
        this.media = media;
    }

    @Override
    protected void act(OmcService service) throws Exception {
        // A null sourceId throws on unboxing before any lookup.
        ToastUtils.openSource(activity, service.getSourceById(media.sourceId.intValue()), service);
    }
}
