package unnamed;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

/**
 * The library remove confirm's yes: the handler gets the positive message with the library, arg1
 * -1 marking a remove.
 */
public class SourceRemoveListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final SourceNugget source;

    public SourceRemoveListener(Handler handler, SourceNugget source) {
        this.handler = handler;
        this.source = source;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (handler != null) {
            // The library travels as the message's object, with arg1 -1 marking the remove;
            // without a handler the click does nothing.
            Message.obtain(handler, 8880001, -1, 0, source).sendToTarget();
        }
    }
}
