/*
 * Previews the bar's level on the activity's window while the user drags it.
 */
package unnamed;

import android.app.Activity;
import android.widget.SeekBar;

/**
 * Moving the brightness bar shows the brightness at once.
 */
public class BrightnessSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final Activity activity;

    public BrightnessSeekListener(SeekBar seekBar, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        // Only user moves change the window; a setProgress call, such as
        // BrightnessCheckListener's, does not. For example, progress 40 gives 0.4f.
        if (fromUser) {
            ConnectionCheck.setScreenBrightness(activity, progress / 100f);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
}
