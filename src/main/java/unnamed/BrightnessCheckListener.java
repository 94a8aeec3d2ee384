package unnamed;

import android.widget.CompoundButton;
import android.widget.SeekBar;

/**
 * Following the system brightness disables the bar and shows the system level on it.
 */
public class BrightnessCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final SeekBar seekBar;
    /**
     * The system level as captured when the listener was made; toggling later does not read it
     * again.
     */
    private final int currentLevel;

    public BrightnessCheckListener(SeekBar seekBar, int currentLevel) {
        this.seekBar = seekBar;
        this.currentLevel = currentLevel;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (seekBar != null) {
            seekBar.setEnabled(!isChecked);
            // Unchecking leaves the bar where it is, so the user starts from the system level.
            if (isChecked) {
                seekBar.setProgress(currentLevel);
            }
        }
    }
}
