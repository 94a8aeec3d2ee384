package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

/**
 * The title actions' return: the remove confirm asks first; its yes (8880001) gives the title back
 * to its library before the loan ends, which takes it off the shelf.
 */
public class ItemReturnListener extends ServiceActionListener implements Handler.Callback {
    private final MediaNugget media;
    private final Dialog dialog;

    public ItemReturnListener(Activity activity, MediaNugget media, Dialog dialog) {
        super(activity);
        this.media = media;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
        // The handler runs on the main looper, so the confirm's answer is handled on the UI
        // thread.
        OmcDialogs.showRemoveConfirm(activity, new Handler(Looper.getMainLooper(), this), media);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only the confirm's yes goes on. Returning true marks every message handled, so any other
        // answer does nothing.
        if (message.what == 8880001) {
            // Re-enters the listener as a positive button press, as if the dialog's yes had been
            // tapped.
            onClick(null, DialogInterface.BUTTON_POSITIVE);
        }
        return true;
    }

    /**
     * Returns at once. The return's outcome and any failure stay on the new thread.
     */
    @Override
    protected void act(final OmcService service) throws Exception {
        // an eBook's loan goes back to the licence server, off the main thread
        new Thread(() -> service.returnMedia(media.mediaId.intValue())).start();
    }
}
