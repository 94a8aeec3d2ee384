package unnamed;

import android.view.View;

/**
 * Swallows long presses (no text selection in the word lookup).
 */
public class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the press, so no selection or context menu starts.
        return true;
    }
}
