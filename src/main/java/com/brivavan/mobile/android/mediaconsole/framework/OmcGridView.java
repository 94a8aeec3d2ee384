package com.brivavan.mobile.android.mediaconsole.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * The bookshelf grid. Pulled down from its top it tells its handler how far (22211188 while short
 * of the sync distance, arg2 0 to hide the notice; 22211189 beyond it, arg2 the distance), and
 * released beyond that distance it asks for a sync (22211190).
 */
public class OmcGridView extends GridView {

    public Handler handler = null;
    public Configuration config = null;
    /**
     * -1 means no pull is tracked: the touch did not start with the grid at its top.
     */
    private float startY = -1;

    public OmcGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The sync distance is 96 dp, in the density of the current configuration.
    private int syncDistance() {
        int dpi = config != null ? config.densityDpi : getResources().getDisplayMetrics().densityDpi;
        // 96 dp is 96 px at 160 dpi and 288 px at 480 dpi; the integer division rounds down.
        return 96 * dpi / DisplayMetrics.DENSITY_DEFAULT;
    }

    private boolean atTop() {
        // An empty grid counts as at its top.
        return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
    }

    private void send(int what, int arg2) {
        // arg1 is always 0; arg2 carries the value.
        handler.obtainMessage(what, 0, arg2).sendToTarget();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no handler set, the grid only scrolls.
        if (handler != null) {
            // Worked out before the switch; it is only used once startY is known to be 0 or more.
            int pulled = (int) (event.getY() - startY);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startY = atTop() ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (startY < 0) {
                        // A pull can begin mid-gesture, once the grid has scrolled back to its
                        // top.
                        startY = atTop() ? event.getY() : -1;
                    } else if (pulled > syncDistance()) {
                        send(22211189, pulled);
                    } else {
                        send(22211188, pulled > 0 ? 1 : 0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (startY >= 0) {
                        // A cancel never syncs; it only hides the notice.
                        if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled > syncDistance()) {
                            send(22211190, pulled);
                        } else {
                            send(22211188, 0);
                        }
                    }
                    startY = -1;
                    break;
                default:
                    break;
            }
        }
        // The event is always passed on, so the grid still scrolls during a pull.
        return super.onTouchEvent(event);
    }
}
