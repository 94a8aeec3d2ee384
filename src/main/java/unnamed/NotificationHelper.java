/*
 * Builds the app's notifications from one shared builder and posts or removes them through the
 * system NotificationManager. Every notification starts in builder(). On API 26 and later it first
 * makes sure the low-importance channel exists, and it attaches a launch intent when the package
 * has one. Download progress is posted under one fixed id, so each update replaces the last one.
 * Completed downloads are posted under the title's media id. The player notification is only built
 * and returned here; its buttons broadcast media key events to the media-button receiver.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

import com.brivavan.mobile.android.mediaconsole.BroadcastReceiver_MediaButtons;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;

/**
 * Builds and removes the service's notifications: download progress, download complete and the
 * player's own notification with its media buttons.
 */
public final class NotificationHelper {

    /**
     * Posting again under the same id replaces the earlier notification instead of adding another.
     */
    public static final int PLAYER_ID = 4877547;
    public static final int DOWNLOAD_ID = 4877548;

    private static final String CHANNEL = "omc";

    /**
     * A null manager falls back to the system service, so callers may pass their own manager or
     * none.
     */
    private static NotificationManager manager(Context context, NotificationManager notificationManager) {
        return notificationManager != null ? notificationManager : (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Notification.Builder builder(Context context) {
        Notification.Builder builder;
        // From API 26 on, a builder needs a channel id; the channel is created on first use and
        // reused after that.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = manager(context, null);
            if (manager.getNotificationChannel(CHANNEL) == null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }

        // a tap opens the app
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // getLaunchIntentForPackage gives null when the package has no launch activity, and the
        // notification then has no tap action.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }

    public static void cancel(Context context, NotificationManager notificationManager, int id) {
        manager(context, notificationManager).cancel(id);
    }

    public static void cancelAll(Context context, NotificationManager notificationManager) {
        manager(context, notificationManager).cancelAll();
    }

    /**
     * percent is measured against a maximum of 100, so 42 fills 42 of 100. Ongoing keeps the
     * notification from being swiped away.
     */
    public static void showDownloadProgress(Context context, NotificationManager notificationManager, String title, String partName, int percent) {
        Notification notification = builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(String.format(context.getString(R.string.notify_downloading), partName))
                .setProgress(100, percent, false)
                .setOngoing(true)
                .build();
        manager(context, notificationManager).notify(DOWNLOAD_ID, notification);
    }

    /**
     * One notification per title; detail, when given, replaces the "download complete" text.
     */
    public static void showDownloadComplete(Context context, int mediaId, String title, String detail, ContentType type) {
        Notification notification = builder(context)
                .setSmallIcon(type == ContentType.VideoStreaming ? android.R.drawable.ic_media_play : android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(detail != null ? detail : context.getString(R.string.notify_download_complete))
                .setAutoCancel(true)
                .build();
        // A second completion for the same title replaces the first one, while completions for
        // different titles stack.
        manager(context, null).notify(mediaId, notification);
    }

    private static PendingIntent mediaKey(Context context, int keyCode) {
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.MediaButtonEvent");
        intent.setClass(context, BroadcastReceiver_MediaButtons.class);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        intent.putExtra("notification", true);
        // keyCode doubles as the request code, so the three buttons get distinct PendingIntents.
        // With one shared code, FLAG_UPDATE_CURRENT would let the last extras overwrite the
        // others.
        return PendingIntent.getBroadcast(context, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The player's notification: title, status text, and back, play or pause, and forward buttons
     * that reach the service as media keys.
     */
    public static Notification buildPlayerNotification(Context context, String title, String status, boolean playing) {
        // While playing, it shows a play icon with a pause button and is ongoing. While paused, it
        // shows a pause icon with a play button and can be dismissed.
        return builder(context)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(title)
                .setContentText(status)
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_rew, context.getString(R.string.notify_rewind), mediaKey(context, KeyEvent.KEYCODE_MEDIA_PREVIOUS))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        context.getString(playing ? R.string.notify_pause : R.string.notify_play), mediaKey(context, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
                .addAction(android.R.drawable.ic_media_ff, context.getString(R.string.notify_forward), mediaKey(context, KeyEvent.KEYCODE_MEDIA_NEXT))
                .build();
    }
}
