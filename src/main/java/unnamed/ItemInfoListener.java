/*
 * On click, opens the title's library by the kind of its source: no source shows the
 * source-unavailable message, an in-app source opens through ToastUtils.openSource, and any other
 * opens its website address.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

/**
 * The title actions' library: the title's library opens, in the app when it can be.
 */
public class ItemInfoListener implements View.OnClickListener {
    private final Activity activity;
    private final SourceNugget source;

    public ItemInfoListener(Activity activity, MediaNugget media, SourceNugget source) {
        this.activity = activity;
        this.source = source;
    }

    @Override
    public void onClick(View view) {
        if (source == null) {
            ToastUtils.showSourceUnavailable(activity);
        } else if (source.inApp) {
            // Passes no service here, unlike the library chooser and the borrow prompt, which pass
            // theirs.
            ToastUtils.openSource(activity, source, null);
        } else {
            ToastUtils.openUrl(activity, source.websiteUrl);
        }
    }
}
