/*
 * play and playFromMark choose a part and a position, and both end in load. load refuses a part
 * that is not on disk, releases the old MediaPlayer, prepares a new one synchronously and then
 * seeks. Every change of state goes through stateChanged, which refreshes the notification and
 * broadcasts the play state to the app, the player-state listeners and the wearable service. While
 * the title plays, SaveTask writes a Last bookmark every 30 seconds on a main-looper handler, and
 * pause, stop and each part's end also write one. prepared guards calls into mediaPlayer, and
 * releasePlayer resets it together with the audio effects bound to the player's session.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.OmcWearableIntentService;
import com.brivavan.mobile.android.mediaconsole.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ErrorLogger;
import unnamed.MediaDatabase;
import unnamed.MediaFiles;
import unnamed.NotificationHelper;
import unnamed.ToastUtils;

/**
 * The service's audiobook player over android.media.MediaPlayer: plays a title's downloaded parts
 * in order from its last bookmark, keeps that bookmark up to date, knows the part's chapter
 * markers, and carries speed, volume boost, equalizer, sleep timer and auto-rewind. Its
 * notification shows the title and status while a title is loaded.
 */
public abstract class PlayerBase implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Each broadcast action sent here starts with this prefix and is restricted to the app's own
     * package.
     */
    private static final String PREFIX = "com.brivavan.mobile.android.mediaconsole.";
    /**
     * Milliseconds between periodic saves of the Last bookmark while the title plays.
     */
    private static final int SAVE_INTERVAL = 30000;

    protected final OmcService service;
    protected final Context context;
    private final NotificationManager notificationManager;
    private final MediaDatabase nuggetStore;
    /**
     * Bound to the main looper, so the sleep and save tasks run on the main thread whichever
     * thread sets them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable sleepTask = new SleepTask();
    private final Runnable saveTask = new SaveTask();

    protected MediaPlayer mediaPlayer;
    /**
     * True only between a successful prepare and releasePlayer; the public methods check it before
     * asking mediaPlayer for a position or a duration.
     */
    private boolean prepared;
    /**
     * Set only by suspend, so resume restarts only a pause that suspend made, never one the user
     * chose.
     */
    private boolean suspended;
    private MediaNugget media;
    private PartNugget currentPart;
    private List<BookmarkNugget> markers;
    /**
     * The position reported while no player is prepared; clearState resets it to NO_POSITION.
     */
    private int lastPosition = MediaFiles.NO_POSITION;

    protected float playbackSpeed;
    /**
     * An amplitude factor in which 1 means no boost.
     */
    private int volumeBoost;
    /**
     * -1 keeps the equalizer off.
     */
    private int equalizerPreset = -1;
    private LoudnessEnhancer enhancer;
    private Equalizer equalizer;
    private boolean autoRewind;
    /**
     * -1 while no timer runs, and sleepTimerStart is then 0.
     */
    private int sleepTimerMinutes = -1;
    private long sleepTimerStart;

    protected PlayerBase(OmcService service, NotificationManager notificationManager, MediaDatabase nuggetStore) {
        this.service = service;
        this.context = service;
        this.notificationManager = notificationManager;
        this.nuggetStore = nuggetStore;
        this.playbackSpeed = AppSettings.getAudioSpeed(service);
        // When the boost is disabled in settings, the player starts at factor 1, which
        // applyEffects treats as off.
        this.volumeBoost = AppSettings.isAudioBoostEnabled(service).booleanValue() ? AppSettings.getAudioBoost(service).intValue() : 1;
        this.autoRewind = AppSettings.getAutoRewind(service);
    }

    /**
     * Applies playbackSpeed to the playing MediaPlayer where the platform supports it.
     */
    protected abstract void applyPlaybackSpeed();

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float speed) {
        playbackSpeed = speed;
        AppSettings.setAudioSpeed(context, speed);
        // A player that is not playing picks up the new speed later, when start calls
        // applyPlaybackSpeed.
        if (isPlaying()) {
            applyPlaybackSpeed();
        }
    }

    /**
     * Plays the title from its last bookmark, or from the start of its first part. Resuming the
     * title that is loaded goes back by the recap seconds when auto-rewind is on.
     */
    public void play(int mediaId, boolean start) {
        try {
            MediaNugget title = nuggetStore.getMedia(Integer.valueOf(mediaId));
            if (title == null) {
                return;
            }

            PartNugget part = null;
            int position = 0;
            BookmarkNugget last = nuggetStore.getLastBookmark(Integer.valueOf(mediaId));
            // A Last bookmark with a part resumes at that part. Its float position in milliseconds
            // is truncated to int.
            if (last != null && last.partId.intValue() >= 0) {
                part = nuggetStore.getPart(last.partId);
                position = (int) last.position;
            }
            // If the bookmark has no usable part, playback starts at 0 in the first part the store
            // lists. A title with no parts plays nothing.
            if (part == null || part.partId.intValue() < 0) {
                List<PartNugget> parts = nuggetStore.getParts(Integer.valueOf(mediaId));
                if (parts.isEmpty()) {
                    return;
                }
                part = parts.get(0);
                position = 0;
            }

            // Only the same title, still loaded but not playing, counts as resuming. With a recap
            // of 10 s, 65,000 ms becomes 55,000 ms, and 4,000 ms clamps to 0.
            boolean resuming = media != null && media.mediaId.intValue() == mediaId && currentPart != null && !isPlaying();
            if (resuming && autoRewind) {
                position = Math.max(0, position - AppSettings.getAutoRecapSeconds(context) * 1000);
            }

            load(title, part, position, start);
        } catch (Exception e) {
            ErrorLogger.log(1029, e);
            ToastUtils.showError(context, context.getString(R.string.error_start_playback), e, 1029);
        }
    }

    /**
     * A negative mark position counts back from the end of its part.
     */
    public void playFromMark(BookmarkNugget mark, boolean start) {
        try {
            int position = (int) mark.position;
            // When the mark is in the part already prepared, the player seeks in place instead of
            // reloading the file.
            if (prepared && currentPart != null && currentPart.partId.equals(mark.partId)) {
                if (position < 0) {
                    // For example, -5,000 on a part of 600,000 ms seeks to 595,000 ms.
                    position += mediaPlayer.getDuration();
                }
                seekTo(position);
                if (start && !isPlaying()) {
                    start();
                }
                return;
            }

            // For a mark in another part, the loaded title is reused if it owns that part;
            // otherwise the title is read from the store. load resolves a negative position after
            // it prepares the player.
            PartNugget part = nuggetStore.getPart(mark.partId);
            MediaNugget title = media != null && media.mediaId.equals(part.mediaId) ? media : nuggetStore.getMedia(part.mediaId);
            load(title, part, position, start);
        } catch (Exception e) {
            ErrorLogger.log(1029, e);
        }
    }

    private void load(MediaNugget title, PartNugget part, int position, boolean start) throws Exception {
        // The part must be marked Downloaded and its file must exist. Otherwise listeners are told
        // and the current player and title stay as they were.
        if (part.downloadState != DownloadState.Downloaded || !new File(part.fullPath).exists()) {
            Intent intent = new Intent(PREFIX + "PartNotDownloadedEvent");
            intent.putExtra("mediaId", part.mediaId.intValue());
            intent.putExtra("partId", part.partId.intValue());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            return;
        }

        // Drops the previous player and its effects before the new one is built.
        releasePlayer();
        // This is worked out before media is overwritten. setCurrentMedia then runs only when the
        // title changes, not on every new part.
        boolean newTitle = media == null || !media.mediaId.equals(title.mediaId);
        media = title;
        currentPart = part;
        // The title's chapter marks are built from its parts' tags the first time it plays.
        service.getChapters(part.mediaId.intValue());
        // Markers belong to one part, so they are reloaded on every change of part.
        markers = nuggetStore.getMarkerBookmarks(part.partId);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setDataSource(part.fullPath);
        // prepare blocks until the file is ready. If it fails, the exception goes to the caller,
        // which logs it.
        mediaPlayer.prepare();
        prepared = true;
        // The effects attach to the new player's audio session, so they can only be applied after
        // prepare.
        applyEffects();

        if (position < 0) {
            // A negative position counts back from the end of the part, as in playFromMark.
            position += mediaPlayer.getDuration();
        }
        if (position > 0) {
            mediaPlayer.seekTo(position);
        }
        // Kept for when the player is gone; a position still negative after the adjustment is
        // stored as 0.
        lastPosition = Math.max(position, 0);

        if (newTitle) {
            service.setCurrentMedia(title, false);
        }

        Intent intent = new Intent(PREFIX + "MediaPrepared");
        intent.putExtra("mediaId", part.mediaId.intValue());
        intent.putExtra("partId", part.partId.intValue());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // start reports the new state itself; otherwise stateChanged announces the loaded, paused
        // state.
        if (start) {
            start();
        } else {
            stateChanged();
        }
    }

    private void start() {
        mediaPlayer.start();
        // The speed is applied after start, and the save task is removed before it is posted, so
        // only one save is ever pending.
        applyPlaybackSpeed();
        handler.removeCallbacks(saveTask);
        handler.postDelayed(saveTask, SAVE_INTERVAL);
        stateChanged();
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            // A pause saves the place at once instead of waiting for the next periodic save.
            saveLastBookmark();
            stateChanged();
        }
    }

    public void stop() {
        if (prepared) {
            saveLastBookmark();
            // Read before stop and release, since a released player can no longer report its
            // position.
            lastPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.stop();
            releasePlayer();
            stateChanged();
        }
    }

    public void release() {
        // After stopping, it also forgets the title and removes the pending sleep task.
        stop();
        clearState();
        handler.removeCallbacks(sleepTask);
    }

    /**
     * Pauses for another player (the video screen) without touching the bookmark; resume carries
     * on only if this paused it.
     */
    public void suspend() {
        if (isPlaying()) {
            mediaPlayer.pause();
            suspended = true;
            stateChanged();
        }
    }

    public void resume() {
        // A prepared player is also needed. releasePlayer clears suspended, so a part that was
        // reloaded or released in the meantime is not restarted.
        if (suspended && prepared) {
            suspended = false;
            start();
        }
    }

    public void resetPosition() {
        // Only the stored position changes; a prepared player keeps its place.
        lastPosition = 0;
    }

    public void clearState() {
        media = null;
        currentPart = null;
        markers = null;
        lastPosition = MediaFiles.NO_POSITION;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The seek is clamped to the part's duration, while lastPosition keeps the value as
            // asked.
            mediaPlayer.seekTo(Math.min(position, mediaPlayer.getDuration()));
        }
        lastPosition = position;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public int getMediaId() {
        return media != null ? media.mediaId.intValue() : -1;
    }

    public PartNugget getCurrentPart() {
        return currentPart;
    }

    public int getCurrentPartId() {
        return currentPart != null ? currentPart.partId.intValue() : -1;
    }

    public int getCurrentPartNumber() {
        return currentPart != null ? currentPart.number.intValue() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : lastPosition;
    }

    public int getDuration() {
        if (prepared) {
            return mediaPlayer.getDuration();
        }
        // The part's length is in seconds, so an unprepared part of 1,800 s reports 1,800,000 ms.
        return currentPart != null ? currentPart.length.intValue() * 1000 : 0;
    }

    public List<BookmarkNugget> getMarkers() {
        return markers;
    }

    /**
     * The last marker at or before the position, or -1.
     */
    public int getCurrentMarkerIndex() {
        // Keeps the highest index whose position is at or before the current one, which is the
        // right marker only if the markers are in position order. Markers at 0, 60,000 and 120,000
        // with a position of 90,000 give index 1.
        int index = -1;
        if (markers != null) {
            int position = getCurrentPosition();
            for (int i = 0; i < markers.size(); i++) {
                if (markers.get(i).position <= position) {
                    index = i;
                }
            }
        }
        return index;
    }

    public int getVolumeBoost() {
        return volumeBoost;
    }

    /**
     * A level of 1 or less turns the boost off; a level is an amplitude factor (2 doubles it).
     */
    public void setVolumeBoost(float boost) {
        // The factor is truncated, so 2.7 gives 2.
        volumeBoost = boost > 1 ? (int) boost : 1;
        applyEffects();
    }

    public void setEqualizer(int preset) {
        equalizerPreset = preset;
        applyEffects();
    }

    private void applyEffects() {
        if (!prepared) {
            return;
        }
        try {
            // One enhancer is made per player and released with it in releasePlayer.
            if (enhancer == null) {
                enhancer = new LoudnessEnhancer(mediaPlayer.getAudioSessionId());
            }
            // The gain is in millibels, 2000 times log10 of the factor. A factor of 2 gives about
            // 602 mB (+6 dB), and 1 gives 0.
            enhancer.setTargetGain((int) (2000 * Math.log10(volumeBoost)));
            enhancer.setEnabled(volumeBoost > 1);
        } catch (Throwable t) {
            // A device may lack an effect; the failure is logged and playback goes on without it.
            ErrorLogger.log(1124, t);
        }
        try {
            // A negative preset turns off an existing equalizer without releasing it.
            if (equalizerPreset >= 0) {
                if (equalizer == null) {
                    equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
                }
                equalizer.usePreset((short) equalizerPreset);
                equalizer.setEnabled(true);
            } else if (equalizer != null) {
                equalizer.setEnabled(false);
            }
        } catch (Throwable t) {
            ErrorLogger.log(1124, t);
        }
    }

    public boolean isAutoRewindEnabled() {
        return autoRewind;
    }

    public void setAutoRewind(boolean enabled) {
        autoRewind = enabled;
        AppSettings.setAutoRewind(context, enabled);
    }

    /**
     * Pauses after the given minutes; 0 or less cancels the timer.
     */
    public void setSleepTimer(int minutes) {
        // Any earlier timer is removed first, so at most one sleep task is pending.
        handler.removeCallbacks(sleepTask);
        if (minutes > 0) {
            sleepTimerMinutes = minutes;
            sleepTimerStart = new Date().getTime();
            // For example, 15 minutes posts the pause 900,000 ms later, and sleepTimerStart
            // records when it was set.
            handler.postDelayed(sleepTask, minutes * DateUtils.MINUTE_IN_MILLIS);
        } else {
            sleepTimerMinutes = -1;
            sleepTimerStart = 0L;
        }
    }

    public int getSleepTimerMinutes() {
        return sleepTimerMinutes;
    }

    public long getSleepTimerStart() {
        return sleepTimerStart;
    }

    /**
     * The part's name with the elapsed and total time, e.g. "Part 2 1:05 / 30:00"; "" when nothing is
     * loaded.
     */
    public String getStatusText() {
        if (currentPart == null) {
            return "";
        }
        // A negative position is shown as 0:00. Both times are in milliseconds, so they are
        // divided by 1000 before formatting.
        return String.format("%s %s / %s", currentPart.name,
                DateUtils.formatElapsedTime(Math.max(getCurrentPosition(), 0) / 1000),
                DateUtils.formatElapsedTime(getDuration() / 1000));
    }

    /**
     * Shows the player notification; the service stays in the foreground only while playing.
     */
    public void updateNotification() {
        if (media == null) {
            return;
        }
        boolean playing = isPlaying();
        Notification notification = NotificationHelper.buildPlayerNotification(context, media.title, getStatusText(), playing);
        // While playing, the service runs in the foreground. When paused but loaded, the
        // notification stays up without the foreground. When released, the notification is
        // removed.
        if (playing) {
            service.startForeground(NotificationHelper.PLAYER_ID, notification);
        } else {
            service.stopForeground(false);
            if (prepared) {
                notificationManager.notify(NotificationHelper.PLAYER_ID, notification);
            } else {
                NotificationHelper.cancel(context, notificationManager, NotificationHelper.PLAYER_ID);
            }
        }
    }

    private void stateChanged() {
        boolean playing = isPlaying();
        if (!playing) {
            // The periodic save stops whenever playback is not running.
            handler.removeCallbacks(saveTask);
        }
        updateNotification();

        Intent intent = new Intent(PREFIX + "MediaPlayPause");
        intent.putExtra("isPlaying", playing);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        // Sent on every change, with -1 as the title and part number when nothing is loaded.
        ToastUtils.broadcastPlayerState(context, getMediaId(), getCurrentPartNumber(), getCurrentPosition(), Boolean.valueOf(playing));
        OmcWearableIntentService.notifyPlayerState(context, getMediaId(), playing, volumeBoost > 1, getPlaybackSpeed());
    }

    private void saveLastBookmark() {
        // Without a prepared player there is no position to read, so nothing is saved.
        if (!prepared || currentPart == null) {
            return;
        }
        BookmarkNugget mark = new BookmarkNugget();
        mark.type = BookmarkType.Last;
        mark.contentType = ContentType.Audiobook;
        mark.mediaId = currentPart.mediaId;
        mark.partId = currentPart.partId;
        mark.partNumber = currentPart.number;
        // The position in milliseconds becomes the bookmark's float position.
        mark.position = mediaPlayer.getCurrentPosition();
        mark.name = currentPart.name;
        service.saveBookmark(mark, true, false);
    }

    private void releasePlayer() {
        // Clears prepared and suspended so that later calls leave the released player alone. media
        // and currentPart stay, which is why getMediaId still works after a part ends.
        handler.removeCallbacks(saveTask);
        if (enhancer != null) {
            enhancer.release();
            enhancer = null;
        }
        if (equalizer != null) {
            equalizer.release();
            equalizer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        suspended = false;
    }

    /**
     * At the end of a part the next one plays (when auto-play is on and it is downloaded); after
     * the last part the title has ended.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        try {
            // next is the part the store returns for the current part's id with true. If there is
            // none, or auto-play is off, the title ends.
            PartNugget next = nuggetStore.getPart(currentPart.partId.intValue(), true);
            if (next != null && next.partId.intValue() >= 0 && AppSettings.isAutoPlayEnabled(context)) {
                // Saved before load releases this player.
                saveLastBookmark();
                load(media, next, 0, true);
                return;
            }

            saveLastBookmark();
            // After the last part, the reported position becomes the part's full length.
            lastPosition = mediaPlayer.getDuration();
            releasePlayer();
            stateChanged();

            Intent intent = new Intent(PREFIX + "MediaEnded");
            intent.putExtra("mediaId", getMediaId());
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            ErrorLogger.log(1029, e);
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        ErrorLogger.log(1029, new Exception(String.format("MediaPlayer error %d/%d", what, extra)));
        releasePlayer();
        stateChanged();
        ToastUtils.showError(context, context.getString(R.string.err_playback), null, 1029);
        // Returning true tells MediaPlayer that the error was handled, so onCompletion is not
        // called afterwards.
        return true;
    }

    private class SleepTask implements Runnable {
        @Override
        public void run() {
            // Clears the timer fields and then pauses; a player already paused is left as it is.
            sleepTimerMinutes = -1;
            sleepTimerStart = 0L;
            pause();
        }
    }

    private class SaveTask implements Runnable {
        @Override
        public void run() {
            // Stops rescheduling itself once playback stops, and start posts it again.
            if (isPlaying()) {
                saveLastBookmark();
                updateNotification();
                handler.postDelayed(this, SAVE_INTERVAL);
            }
        }
    }
}
