package unnamed;

import android.view.View;

/**
 * The part dialog's third button: streams the title when offered (streamOffered), else only closes.
 */
public class PartChoiceListener implements View.OnClickListener {
    private final PartChoiceState state;

    public PartChoiceListener(PartChoiceState state) {
        this.state = state;
    }

    @Override
    public void onClick(View view) {
        // Dismissed before anything plays, so the dialog closes whether or not streaming starts.
        state.dialog.dismiss();
        if (state.streamOffered) {
            state.service.playPart(state.media.mediaId.intValue(), true);
        }
    }
}
