package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * The streaming prompt's cancel: the screen waiting on the title closes.
 */
public class StreamingNegativeListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public StreamingNegativeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the waiting screen finishes; nothing is streamed or downloaded.
        activity.finish();
    }
}
