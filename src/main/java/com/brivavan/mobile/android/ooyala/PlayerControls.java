/*
 * Watches the player's notifications, and its play button switches the player between h() and j()
 * depending on r(). When r() is true, it posts message 9898776 to the screen's handler 5000 ms
 * later. When a state change finds r() false, it posts 9898777 at once. init must run before show,
 * onClick or the first "stateChanged" notification, because they use the overlay and play button
 * it sets.
 */
package com.brivavan.mobile.android.ooyala;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.R;

import java.util.Observable;
import java.util.Observer;

/**
 * The video screen's controls: the overlay with the title and a play/pause button, and the
 * banner. While playing they hide themselves after a while; pausing brings the system UI back.
 * captionLanguage is the caption language chosen in the menu ("" for none).
 */
public class PlayerControls implements Observer, View.OnClickListener {
    public TextView titleView;
    public String captionLanguage = "";
    private com.ooyala.android.ao player;
    private Activity activity;
    private Handler handler;
    private ViewGroup overlay;
    private ViewGroup banner;
    private ImageButton playButton;

    public void setPlayer(com.ooyala.android.ao player) {
        this.player = player;
        player.addObserver(this);
    }

    public void init(Activity activity, Handler handler, ViewGroup overlay, ViewGroup banner) {
        this.activity = activity;
        this.handler = handler;
        this.overlay = overlay;
        this.banner = banner;
        this.playButton = overlay.findViewById(R.id.videoplayer_play);
        // Clicks on the play button reach onClick below.
        this.playButton.setOnClickListener(this);
    }

    public void show() {
        overlay.setVisibility(View.VISIBLE);
        banner.setVisibility(View.VISIBLE);
        if (titleView != null) {
            // titleView is optional and is set from outside this class. It shows the activity's
            // title as it is when show runs.
            titleView.setText(activity.getTitle());
        }
        // This only queues a message when a handler and player are set and player.r() is true.
        // Otherwise the controls stay visible.
        scheduleHide();
    }

    public void hide() {
        overlay.setVisibility(View.GONE);
        banner.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return overlay.getVisibility() == View.VISIBLE;
    }

    /** Forgets the caption language of the previous title. */
    public void reset() {
        captionLanguage = "";
    }

    @Override
    public void onClick(View view) {
        if (player.r()) {
            player.h();
        } else {
            player.j();
        }
    }

    @Override
    public void update(Observable observable, Object notification) {
        // Other notifications are ignored.
        if ("stateChanged".equals(notification)) {
            // Uses the pause icon while player.r() is true and the play icon otherwise.
            playButton.setImageResource(player.r() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            if (player.r()) {
                scheduleHide();
            } else if (handler != null) {
                // Sent at once, not delayed, and skipped when init has not supplied a handler.
                handler.sendEmptyMessage(9898777);
            }
        }
    }

    private void scheduleHide() {
        if (handler != null && player != null && player.r()) {
            // Removing the pending message first means repeated calls restart a single countdown.
            // For example, calls at 0 s and 3 s give one message at 8 s rather than two.
            handler.removeMessages(9898776);
            handler.sendEmptyMessageDelayed(9898776, 5000);
        }
    }
}
