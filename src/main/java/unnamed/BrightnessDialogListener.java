/*
 * Serves both buttons of the brightness dialog, using the check box, the seek bar and the level in
 * effect before the dialog opened.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.SeekBar;

/**
 * The brightness dialog's OK stores the level (-1 follows the system), its cancel undoes the preview;
 * then the handler applies the stored level (8880006).
 */
public class BrightnessDialogListener implements DialogInterface.OnClickListener {
    private final Handler handler;
    private final CheckBox force;
    private final SeekBar seekBar;
    private final Activity activity;
    private final int savedLevel;

    public BrightnessDialogListener(Handler handler, CheckBox force, SeekBar seekBar, Activity activity, int savedLevel) {
        this.handler = handler;
        this.force = force;
        this.seekBar = seekBar;
        this.activity = activity;
        this.savedLevel = savedLevel;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A checked box or a missing bar stores -1; otherwise the bar's progress is stored,
            // for example 70.
            AppSettings.setScreenBrightness(activity, force.isChecked() || seekBar == null ? -1 : seekBar.getProgress());
        } else {
            // Every button except positive lands here. savedLevel is a percentage: 50 becomes
            // 0.5f, and a saved -1 becomes -0.01f, which setScreenBrightness treats as following
            // the system.
            ConnectionCheck.setScreenBrightness(activity, savedLevel / 100f);
        }
        // Sent after either branch, so the handler reapplies the level on both OK and cancel.
        if (handler != null) {
            handler.sendEmptyMessage(8880006);
        }
    }
}
