package unnamed;

import android.view.View;

/**
 * The part dialog's play: the title plays from the start of the part.
 */
public class PlayPartListener implements View.OnClickListener {
    private final PartChoiceState state;

    public PlayPartListener(PartChoiceState state) {
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        state.dialog.dismiss();
        // Both ids are boxed Integers; a null mediaId or partId throws when unboxed.
        state.service.playFromPartStart(state.media.mediaId.intValue(), state.part.partId.intValue());
    }
}
