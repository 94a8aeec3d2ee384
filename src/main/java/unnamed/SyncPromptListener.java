package unnamed;

import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;

/**
 * The buttons of the bookmark sync prompt: "yes" asks the screen to go to the other device's
 * position, "no" to drop it and carry on; either way the prompt closes.
 */
public class SyncPromptListener implements View.OnClickListener {
    // The screens' handlers take these with the bookmark as the message's object.
    private static final int SKIP_BOOKMARK = 6354637;
    /**
     * Hitting yesButton sends GO_TO_BOOKMARK; both values must match the cases of the screens'
     * handlers.
     */
    private static final int GO_TO_BOOKMARK = 6354638;

    private final FrameLayout container;
    private final View yesButton;
    private final BookmarkNugget bookmark;
    private final Handler handler;

    public SyncPromptListener(FrameLayout container, View yesButton, BookmarkNugget bookmark, Handler handler) {
        this.container = container;
        this.yesButton = yesButton;
        this.bookmark = bookmark;
        this.handler = handler;
    }

    @Override
    public void onClick(View view) {
        // The prompt is cleared and hidden before the message goes out, so it closes whichever
        // button was hit.
        container.removeAllViews();
        container.setVisibility(View.GONE);
        // Any view other than yesButton counts as no, so this listener belongs only on the
        // prompt's two buttons.
        handler.sendMessage(handler.obtainMessage(view == yesButton ? GO_TO_BOOKMARK : SKIP_BOOKMARK, bookmark));
    }
}
