package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The streaming prompt's "stream now": the title is streamed; when the prompt comes from the title's
 * own player (fromPlayer), the player starts it again.
 */
public class StreamingPositiveListener implements DialogInterface.OnClickListener {
    private final OmcService service;
    private final MediaNugget media;
    private final Activity activity;
    private final boolean fromPlayer;

    public StreamingPositiveListener(OmcService service, MediaNugget media, Activity activity, boolean fromPlayer) {
        this.service = service;
        this.media = media;
        this.activity = activity;
        this.fromPlayer = fromPlayer;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // From the player the activity is recreated instead of calling stream, so the player
        // starts the title itself; otherwise stream opens it by type.
        if (fromPlayer) {
            activity.recreate();
        } else {
            ToastUtils.stream(activity, media, service);
        }
    }
}
