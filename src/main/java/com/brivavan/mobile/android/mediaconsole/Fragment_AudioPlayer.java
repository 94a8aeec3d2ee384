/*
 * Audio player screen that shows the title, time and progress of the current media and sends its
 * controls to OmcService. attachMedia supplies the service and media, reads the resume position
 * and starts or resumes the matching part. refreshMedia re-reads the media and finishes the
 * activity once it is no longer available. A static UpdateHandler lives from onStart to onStop and
 * runs progressUpdater, first after 500 ms and then whenever scheduleProgressUpdate posts it again
 * 300 ms ahead. Receivers for playback, sync, collection and part-download events are registered
 * in onStart and unregistered in onStop, while handleMessage serves options-menu and bookmark
 * messages.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import unnamed.AppSettings;
import unnamed.ConnectionCheck;
import unnamed.ErrorLogger;
import unnamed.ToastUtils;

public class Fragment_AudioPlayer extends Fragment
{
    /**
     * One listener serves every control button and is given this fragment to reach the fields
     * below.
     */
    private View.OnClickListener controlClickListener = new ControlClickListener(this);
    /**
     * Same value as the first case in handleMessage, which invalidates the options menu.
     */
    final private int optionsMenuMessage = 3589498;

    private TextView titleView, speedText;
    TextView timeView;
    SeekBar seekBar;
    ProgressBar progressBar;
    ImageButton playPauseButton, sleepTimerButton, rewindButton, fastForwardButton, nextButton;
    private ImageButton volumeBoostButton, speedButton, bookmarkButton;
    private View rootView, contentView, controlsBar;
    /**
     * Widest the content may be, in pixels. On wider displays, onHiddenChanged turns the excess
     * into side padding.
     */
    private int maxContentWidth = 1000;

    private int pauseDelayMs = 3500, skipIntervalMs = 1000;
    /**
     * startPosition comes from the service's elapsed seconds in attachMedia. duration is refreshed
     * in updateTitle when the title changes.
     */
    int startPosition = 0, position = 0, duration = 0;
    public int mediaId = -1;
    OmcService service = null;
    MediaNugget media = null;
    BookmarkNugget bookmark = null;
    FrameLayout playerFrame = null;
    private boolean hasSpeedControl = false;
    /**
     * The last boost value sent to the service: the stored boost level when boost is on, and 0
     * when it is off.
     */
    private float appliedVolumeBoost = 1;
    boolean volumeBoost = false;
    float volumeBoostLevel = 0.3f;
    /**
     * Set in onStart from the timeline setting. true shows the progress bar, and false shows the
     * seek bar.
     */
    boolean useProgressBar = true;
    /**
     * When true, the title shows a generic streaming label, and refreshMedia schedules no updates.
     */
    boolean streamingOnly = false;

    TextView elapsedTimeText = null;
    TextView remainingTimeText = null;
    private BroadcastReceiver collectionChangeReceiver = new CollectionChangeReceiver(this);

    private BroadcastReceiver playbackReceiver = new PlaybackReceiver(this);

    private BroadcastReceiver oneSyncReceiver = new OneSyncReceiver(this);

    private BroadcastReceiver partNotDownloadedReceiver = new PartNotDownloadedReceiver(this);

    /**
     * Messages are handled only while a service is attached and the fragment has an activity;
     * otherwise they are dropped. Code 3589498 invalidates the options menu unless the activity is
     * finishing. Codes 6354637 and 6354638 carry a BookmarkNugget in obj, and any error while
     * handling them is swallowed.
     */
    static void handleMessage(Fragment_AudioPlayer player, Message message)
    {
        if (message != null && player.service != null && player.getActivity() != null)
        {
            switch (message.what)
            {
                case 3589498:
                    if (player.getActivity() != null && !player.getActivity().isFinishing())
                    {
                        player.getActivity().invalidateOptionsMenu();
                        return;
                    }
                    break;
                case 6354637:
                case 6354638:
                    // Both remove the bookmark; 6354638 saves it again as the last position and continues from there
                    try
                    {
                        BookmarkNugget bookmark = (BookmarkNugget) message.obj;
                        player.service.setBookmarkDeleted(bookmark.bookmarkId, true);

                        // After the original is marked deleted, the same object is saved again as
                        // type Last with bookmarkId -1.
                        if (message.what == 6354638)
                        {
                            bookmark.type = BookmarkType.Last;
                            bookmark.bookmarkId = -1;
                            player.service.saveBookmark(bookmark, false, false);

                            PartNugget part = player.service.getPart(bookmark.partId);

                            // Plays only when the bookmark's part is already downloaded. Otherwise
                            // playback stops and the user is told the part is missing.
                            if (part.downloadState == DownloadState.Downloaded)
                            {
                                player.service.play(bookmark.mediaId);
                                return;
                            }

                            player.service.stopPlayback();
                            ToastUtils.showPartNotDownloaded(player.getActivity(), part);
                            return;
                        }

                        // Code 6354637 only removes the bookmark and resumes the current playback.
                        player.service.resumePlayback();
                        return;
                    }
                    catch (Throwable t)
                    {
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * If the service's current part belongs to this media, playback resumes when start is true and
     * progress updates are rescheduled. Otherwise playPart receives this media's id and the start
     * flag. Nothing happens without media or a service, and exceptions are ignored.
     */
    final void startPlayback(boolean start)
    {
        try
        {
            if (this.media == null || this.service == null)
                return;

            PartNugget part = this.service.getCurrentPart();

            if (part != null && part.mediaId.equals(this.media.mediaId))
            {
                if (start)
                    this.service.resumePlayback();

                this.scheduleProgressUpdate();
                return;
            }

            this.service.playPart(this.media.mediaId, start);
        }
        catch (Exception e)
        {}
    }

    /**
     * Reloads the media. Updates are scheduled only when it holds rights, has not expired and is
     * not streaming-only. Otherwise the user gets a message and the activity finishes.
     */
    final void refreshMedia()
    {
        if (this.service != null && this.media != null)
        {
            try
            {
                // Re-read by the old mediaId. If the call throws, this.media keeps its previous
                // value and the error is ignored.
                this.media = this.service.getMedia(this.media.mediaId);

                if (this.media.rights != null && this.media.isExpired() == false)
                {
                    if (this.streamingOnly == false)
                        this.service.scheduleUpdate(this.media, 88734675, true);
                }
                else
                {
                    ToastUtils.showUnavailable(getActivity(), false);
                    this.getActivity().finish();
                }
            }
            catch (Throwable t)
            {}
        }
    }

    final void updateControls()
    {
        try
        {
            if (this.speedText != null && this.service != null)
            {
                // Speed shows with two decimals and a trailing x, and .00 is dropped for whole
                // values: 1.0 gives 1.00x and then 1x, while 1.25 stays 1.25x.
                String speed = String.format("%.2f", this.service.getPlaybackSpeed());
                this.speedText.setText(String.format("%sx", speed).replace(".00x", "x"));
                this.speedText.setVisibility(this.hasSpeedControl ? View.VISIBLE : View.GONE);
            }

            if (this.controlsBar != null)
                this.controlsBar.setVisibility(this.hasSpeedControl ? View.VISIBLE : View.GONE);

            if (this.volumeBoostButton != null)
            {
                // The icon comes from a theme attribute resolved to a drawable resource, so it
                // follows the current theme.
                int attribute = this.volumeBoost ? R.attr.volumeBoostOnIcon : R.attr.volumeBoostOffIcon;

                TypedArray array = this.getActivity().getTheme().obtainStyledAttributes(0, new int[]
                        {
                    attribute
                });

                int bitmapId = array.getResourceId(0, 0);
                Drawable drawable = this.getResources().getDrawable(bitmapId);
                array.recycle();

                this.volumeBoostButton.setImageDrawable(drawable);
            }
        }
        catch (Throwable t)
        {}
    }

    static void startPlaybackNow(Fragment_AudioPlayer player)
    {
        // Always passes true, so the attached media's part is started or resumed instead of only
        // selected.
        player.startPlayback(true);
    }

    /**
     * The boost level, or 0 when boost is off, passes through the appliedVolumeBoost field on its way
     * to the service.
     */
    public final void toggleVolumeBoost()
    {
        this.volumeBoost = !this.volumeBoost;
        // The new state is stored in AppSettings before the boost level is read and sent to the
        // service.
        AppSettings.setAudioBoostEnabled(this.getActivity(), this.volumeBoost);
        this.appliedVolumeBoost = this.volumeBoost ? AppSettings.getAudioBoost(this.getActivity()) : 0;
        this.service.setVolumeBoost(this.appliedVolumeBoost);
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Static and shared. It is created in onStart and cleared in onStop, so progress updates run
     * only while the fragment is started.
     */
    static UpdateHandler updateHandler;

    /**
     * The service is always replaced, even with null, and a non-null service refreshes the
     * speed-control and boost state. New media is taken only when none is attached or the mediaId
     * comparison shows a change. In that case the resume position is read, updates are scheduled,
     * and startPlayback gets isVisible as its start flag.
     */
    public final void attachMedia(MediaNugget media, OmcService service, boolean isVisible)
    {
        this.service = service;

        if (this.service != null)
        {
            try
            {
                this.hasSpeedControl = this.service.isModernPlayer();
                this.volumeBoost = AppSettings.isAudioBoostEnabled(this.getActivity());
                this.updateControls();
            }
            catch (Throwable t)
            {}
        }

        if (media != null && (this.media == null || this.media.mediaId != media.mediaId))
        {
            this.media = media;
            this.mediaId = this.media.mediaId;

            if (this.service != null)
            {
                try
                {
                    this.startPosition = service.getElapsedSeconds(this.mediaId, this.media.partIndex);
                    this.service.scheduleUpdate(this.media, 88734675, true);
                }
                catch (Throwable t)
                {}
            }

            this.startPlayback(isVisible);
        }
    }

    /**
     * Duration is re-read only when the service's title differs from the one on screen. If a
     * service call throws, the title falls back to empty. Streaming-only media shows a fixed label
     * instead.
     */
    public final void updateTitle()
    {
        String title = "";

        try
        {
            title = this.service.getTitle(this.mediaId);

            if (title.equals(this.titleView.getText().toString()) == false)
                this.duration = this.service.getCurrentMediaPlayTime();
        }
        catch (Exception e)
        {}

        this.titleView.setText(this.streamingOnly ? this.getString(R.string.streaming_audio_file) : title);
    }

    public final void scheduleProgressUpdate()
    {
        // Between onStop and the next onStart the handler is null, so no tick is posted.
        if (updateHandler != null)
            updateHandler.postDelayed(progressUpdater, 300);
    }

    Runnable progressUpdater = new ProgressUpdater(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.rootView = inflater.inflate(R.layout.activity_audioplayer_frame, container, false);
        this.playerFrame = (FrameLayout)this.rootView.findViewById(R.id.panel_audioPlayer);

        this.contentView = this.rootView.findViewById(R.id.panel_audioPlayerLayout);
        this.controlsBar = this.rootView.findViewById(R.id.list_controls);

        this.playPauseButton = (ImageButton) this.rootView.findViewById(R.id.button_play);
        this.playPauseButton.setOnClickListener(this.controlClickListener);

        this.rewindButton = (ImageButton) this.rootView.findViewById(R.id.button_rewind);
        this.rewindButton.setOnClickListener(this.controlClickListener);

        this.fastForwardButton = (ImageButton) this.rootView.findViewById(R.id.button_fastforward);
        this.fastForwardButton.setOnClickListener(this.controlClickListener);

        this.nextButton = (ImageButton) this.rootView.findViewById(R.id.button_next);
        this.nextButton.setOnClickListener(this.controlClickListener);

        this.volumeBoostButton = (ImageButton) this.rootView.findViewById(R.id.button_boostVolume);
        this.volumeBoostButton.setOnClickListener(this.controlClickListener);

        this.speedText = (TextView) this.rootView.findViewById(R.id.text_speed);

        this.bookmarkButton = (ImageButton) this.rootView.findViewById(R.id.button_addbookmark);
        this.bookmarkButton.setOnClickListener(this.controlClickListener);
        this.rootView.findViewById(R.id.button_bookmarks).setOnClickListener(this.controlClickListener);

        this.sleepTimerButton = (ImageButton) this.rootView.findViewById(R.id.button_sleepTimer);
        this.sleepTimerButton.setOnClickListener(this.controlClickListener);

        this.speedButton = (ImageButton) this.rootView.findViewById(R.id.button_speed);
        this.speedButton.setOnClickListener(this.controlClickListener);

        this.timeView = (TextView) this.rootView.findViewById(R.id.text_time);
        this.titleView = (TextView) this.rootView.findViewById(R.id.text_title);

        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_player);
        this.seekBar = (SeekBar) this.rootView.findViewById(R.id.seek_player);
        this.seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

        this.elapsedTimeText = (TextView) this.rootView.findViewById(R.id.text_elapsedTime);
        this.remainingTimeText = (TextView) this.rootView.findViewById(R.id.text_remainingTime);

        return this.rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Runs when the fragment becomes visible again after its view exists. It centres the content
     * and the controls by padding both sides equally.
     */
    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!hidden && this.rootView != null)
        {
            try
            {
                Activity activity = this.getActivity();

                if (activity == null)
                    return;

                Point outSize = new Point();
                Display display = activity.getWindowManager().getDefaultDisplay();
                display.getSize(outSize);

                // For example, a 1440-pixel display leaves 1440 - 1000 = 440 pixels, taken to dp.
                // A display 1000 wide or less uses 20 dp. ConnectionCheck.dpToPx converts this
                // back to pixels and half goes on each side.
                int spareWidthDp = outSize.x > maxContentWidth ? ConnectionCheck.pxToDp(activity, outSize.x - maxContentWidth) : 20;
                int padding = ConnectionCheck.dpToPx(activity, spareWidthDp) / 2;

                if (this.contentView != null)
                    this.contentView.setPadding(padding, 0, padding, 0);

                if (this.controlsBar != null)
                    this.controlsBar.setPadding(padding, 0, padding, 0);
            }
            catch (Throwable t)
            {
                ErrorLogger.log(1125, t);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A fresh handler is made on every start, and the first progress tick comes after 500 ms.
        updateHandler = new UpdateHandler(this);
        updateHandler.postDelayed(progressUpdater, 500);

        IntentFilter filter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.MediaPrepared");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.MediaPlayPause");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.MediaEnded");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.VolumeBoostChange");

        // Each receiver registered here is unregistered in onStop.
        this.getActivity().registerReceiver(this.playbackReceiver, filter);

        IntentFilter syncFilter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneSyncEnded");
        syncFilter.addAction("com.brivavan.mobile.android.mediaconsole.OneSyncStarted");

        this.getActivity().registerReceiver(this.oneSyncReceiver, syncFilter);
        this.getActivity().registerReceiver(this.partNotDownloadedReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.PartNotDownloadedEvent"));
        this.getActivity().registerReceiver(this.collectionChangeReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.CollectionChangeEvent"));

        this.useProgressBar = AppSettings.getTimelineBook(this.getActivity());
        // Exactly one of the two bars is visible. INVISIBLE keeps the hidden bar's space in the
        // layout.
        this.seekBar.setVisibility(this.useProgressBar ? View.INVISIBLE : View.VISIBLE);
        this.progressBar.setVisibility(this.useProgressBar ? View.VISIBLE : View.INVISIBLE);

        // Re-reads the media each time the fragment starts, after the receivers and handler are in
        // place.
        this.refreshMedia();
    }

    @Override
    public void onStop()
    {
        // Removing the callbacks and clearing the static handler stops progress ticks. It also
        // makes scheduleProgressUpdate a no-op until the next onStart.
        if (updateHandler != null)
        {
            updateHandler.removeCallbacks(this.progressUpdater);
            updateHandler = null;
        }

        try
        {
            // Broadcasts whether the service is playing. With no media or no service the call
            // throws, and the error is ignored.
            ToastUtils.broadcastPlayerState(this.getActivity(), this.media.mediaId, -1, -1, this.service.isPlaying());
        }
        catch (Throwable t)
        {}

        try
        {
            // Each unregister has its own try, so a failure such as an unregistered receiver does
            // not skip the others.
            this.getActivity().unregisterReceiver(this.oneSyncReceiver);
        }
        catch (Exception e)
        {}

        try
        {
            this.getActivity().unregisterReceiver(this.playbackReceiver);
        }
        catch (Exception e)
        {}

        try
        {
            this.getActivity().unregisterReceiver(this.collectionChangeReceiver);
        }
        catch (Exception e)
        {}

        try
        {
            this.getActivity().unregisterReceiver(this.partNotDownloadedReceiver);
        }
        catch (Exception e)
        {}

        super.onStop();
    }

}
