/*
 * Streams the title when the user confirms the paused-download prompt. The service, activity and
 * title are fixed when the dialog is built.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The paused-download prompt's yes: the title is streamed instead.
 */
public class StreamListener implements DialogInterface.OnClickListener {
    private final OmcService service;
    private final Activity activity;
    private final MediaNugget media;

    public StreamListener(OmcService service, Activity activity, MediaNugget media) {
        this.service = service;
        this.activity = activity;
        this.media = media;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // stream chooses by media type: a streaming video opens the video player, an eBook opens
        // the reader where it was left, and anything else plays as an audiobook.
        ToastUtils.stream(activity, media, service);
    }
}
