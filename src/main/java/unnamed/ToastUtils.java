package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.brivavan.mobile.android.mediaconsole.Activity_AudioPlayer;
import com.brivavan.mobile.android.mediaconsole.Activity_Bookshelf;
import com.brivavan.mobile.android.mediaconsole.Activity_EpubReader;
import com.brivavan.mobile.android.mediaconsole.Activity_SetupOverDrive;
import com.brivavan.mobile.android.mediaconsole.Activity_VideoPlayer;
import com.brivavan.mobile.android.mediaconsole.Activity_Webview;
import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaEntry;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ServerException;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's notices: broadcasts that tell screens, the widget and the bookshelf that something
 * changed, and the messages and errors the service has for the user (screens show these from the
 * OfsError and OmcServiceMessage broadcasts).
 */
public final class ToastUtils {

    /**
     * Every action name, and the showAlternateView extra's key, start with this prefix; receivers
     * must register the full name.
     */
    private static final String PREFIX = "com.brivavan.mobile.android.mediaconsole.";

    private static void send(Context context, Intent intent) {
        // setPackage limits the broadcast to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    private static void send(Context context, String action) {
        send(context, new Intent(PREFIX + action));
    }

    /**
     * Library, source and storage changes all send the same CollectionChangeEvent, so receivers
     * can't tell them apart.
     */
    public static void broadcastLibraryChanged(Context context) {
        send(context, "CollectionChangeEvent");
    }

    public static void broadcastSourcesChanged(Context context) {
        send(context, "CollectionChangeEvent");
    }

    public static void broadcastStorageChanged(Context context) {
        send(context, "CollectionChangeEvent");
    }

    public static void broadcastAccountChanged(Context context) {
        send(context, "AuthorizationChangeEvent");
    }

    /**
     * Adding one bookmark and changing bookmarks send the same event.
     */
    public static void broadcastBookmarkAdded(Context context) {
        send(context, "BookmarkChangeEvent");
    }

    public static void broadcastBookmarksChanged(Context context) {
        send(context, "BookmarkChangeEvent");
    }

    public static void broadcastPlaybackStopped(Context context) {
        send(context, "MediaEnded");
    }

    /**
     * Without a part this tells the bookshelf that the queue as a whole was paused or resumed.
     */
    public static void broadcastQueueState(Context context) {
        send(context, "PartStatusChangeEvent");
    }

    /**
     * The ids go out as ints and the state as the DownloadState constant's name, e.g.
     * "NotDownloaded"; mediaId and partId must not be null.
     */
    public static void broadcastPartUpdate(Context context, PartNugget part) {
        Intent intent = new Intent(PREFIX + "PartStatusChangeEvent");
        intent.putExtra("mediaId", part.mediaId.intValue());
        intent.putExtra("partId", part.partId.intValue());
        intent.putExtra("state", part.downloadState.name());
        intent.putExtra("bytesDownloaded", part.bytesDownloaded);
        send(context, intent);
    }

    /**
     * The widget's update: the title, part and position shown, and whether it plays.
     */
    public static void broadcastPlayerState(Context context, int mediaId, int partIndex, float position, Boolean playing) {
        Intent intent = new Intent(PREFIX + "OmcWidgetUpdateEvent");
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("partIndex", partIndex);
        intent.putExtra("position", position);
        // playing must not be null: it is unboxed for the extra.
        intent.putExtra("isPlaying", playing.booleanValue());
        send(context, intent);
    }

    public static void broadcastSyncFinished(Context context, boolean playing) {
        Intent intent = new Intent(PREFIX + "OneSyncEnded");
        intent.putExtra("isPlaying", playing);
        send(context, intent);
    }

    public static void showMessage(Context context, String message, Boolean important) {
        Intent intent = new Intent(PREFIX + "OmcServiceMessage");
        intent.putExtra("message", message);
        // important must not be null: it is unboxed for the extra.
        intent.putExtra("important", important.booleanValue());
        send(context, intent);
    }

    public static void showError(Context context, String message, Throwable error, int code) {
        Intent intent = new Intent(PREFIX + "OfsError");
        intent.putExtra("message", message);
        intent.putExtra("code", code);
        if (error != null) {
            // Only the throwable's message travels, as text: a null message becomes "null", and
            // without an error the extra is left out.
            intent.putExtra("error", String.valueOf(error.getMessage()));
        }
        send(context, intent);
    }

    public static void showServerError(Context context, ServerException error) {
        // Server errors always go out with code 1056 and no error extra.
        showError(context, error.reason, null, 1056);
    }

    public static void showCorruptBookError(Context context, String message, Throwable error, int mediaId) {
        Intent intent = new Intent(PREFIX + "OfsError");
        intent.putExtra("message", message);
        // Code 3016 with the title's id and corrupt set lets receivers tell a broken book from
        // other errors.
        intent.putExtra("code", 3016);
        intent.putExtra("mediaId", mediaId);
        intent.putExtra("corrupt", true);
        send(context, intent);
    }

    public static void showToast(final Context context, final String message, final Boolean longDuration) {
        // Posted to the main looper so a toast can be shown from any thread; longDuration must not
        // be null.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, longDuration.booleanValue() ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    // The media list the EPUB reader hands to its pagers; no entry holds anything they read.
    public static List<MediaEntry> loadMediaList(Context context) {
        return new ArrayList<MediaEntry>();
    }

    // ---- the app's screens ----

    public static void openAudiobook(Activity activity, MediaNugget media, OmcService service) {
        // Set before the player opens; showAlternateView reopens this title from it.
        OmcActivity.openMediaId = media.mediaId.intValue();
        if (service != null) {
            // Audiobooks pass true here, books and videos false.
            service.setCurrentMedia(media, true);
        }
        activity.startActivity(new Intent(activity, Activity_AudioPlayer.class).putExtra("mediaId", media.mediaId.intValue()));
    }

    /**
     * Opens the book at the spine item (-1: where it was left) and position (0 its start, 1 its
     * end); an open reader takes it as a new intent. Without sync the open skips the bookmark sync.
     */
    public static void openEbook(Activity activity, MediaNugget media, int spineIndex, float position, boolean sync, OmcService service) {
        if (service != null) {
            service.setCurrentMedia(media, false);
        }
        Intent intent = new Intent(activity, Activity_EpubReader.class);
        // With SINGLE_TOP a reader already on top gets this as a new intent instead of a second
        // reader opening.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("mediaId", media.mediaId.intValue());
        intent.putExtra("title", media.title);
        intent.putExtra("spineIndex", spineIndex);
        intent.putExtra("position", position);
        // skipSync is the inverse of sync: sync true sends skipSync false.
        intent.putExtra("skipSync", !sync);
        activity.startActivity(intent);
    }

    // A streaming video, from the bookmark when there is one.
    public static void openStreaming(Activity activity, MediaNugget media, BookmarkNugget bookmark, OmcService service) {
        if (service != null) {
            service.setCurrentMedia(media, false);
        }
        Intent intent = new Intent(activity, Activity_VideoPlayer.class);
        intent.putExtra("mediaId", media.mediaId.intValue());
        // The bookmark may be null; stream passes null to start without one.
        intent.putExtra("bookmark", bookmark);
        activity.startActivity(intent);
    }

    // The screen's orientation mode (an ActivityInfo.SCREEN_ORIENTATION_ value; -1 turns freely).
    public static void setOrientation(Activity activity, int mode) {
        activity.setRequestedOrientation(mode);
    }

    // A title without (all) its files: a video or a book opens; an audiobook plays streamed.
    static void stream(Activity activity, MediaNugget media, OmcService service) {
        // Every type other than VideoStreaming and eBook is played as an audiobook, and that
        // branch needs a non-null service.
        switch (media.type) {
            case VideoStreaming:
                openStreaming(activity, media, null, service);
                break;
            case eBook:
                openEbook(activity, media, -1, 0.0f, true, service);
                break;
            default:
                // The part is played before openAudiobook makes the title current and opens the
                // player.
                service.playPart(media.mediaId.intValue(), true);
                openAudiobook(activity, media, service);
                break;
        }
    }

    // Queues the title's parts that are neither on the device nor queued yet.
    static void queueParts(OmcService service, MediaNugget media) {
        List<PartNugget> parts = service.getParts(media.mediaId.intValue());
        // A null part list counts as empty, so nothing is queued.
        for (PartNugget part : parts != null ? parts : new ArrayList<PartNugget>()) {
            // Only NotDownloaded parts are queued; every other state is skipped.
            if (part.downloadState == DownloadState.NotDownloaded) {
                service.queueDownload(part.partId.intValue());
            }
        }
    }

    // A library's site in the app's web view; the visit is recorded.
    public static void openSource(Activity activity, SourceNugget source, OmcService service) {
        if (service != null) {
            // The visit is recorded and saved only when a service is given; the site opens either
            // way.
            source.visitDate = new Date();
            service.saveSource(source, false, false);
        }
        activity.startActivity(new Intent(activity, Activity_Webview.class).putExtra("url", source.websiteUrl));
    }

    public static void openSourceSetup(Activity activity) {
        activity.startActivity(new Intent(activity, Activity_SetupOverDrive.class));
    }

    // An address in the browser.
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets this start from a context that isn't an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // A page in a browser the user chooses, the chooser titled with the page's title.
    public static void openInBrowser(Activity activity, String title, String url, String extra) {
        activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), title));
    }

    public static void share(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    }

    /**
     * Back to the bookshelf, which the title's screen was opened from; with showAlternateView the
     * shelf then brings up its alternate view.
     */
    public static void openBookshelf(Activity activity, MediaNugget media, boolean showAlternateView) {
        Intent intent = new Intent(activity, Activity_Bookshelf.class);
        // CLEAR_TOP with SINGLE_TOP brings back the existing bookshelf and closes the screens
        // above it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // This extra's key carries the package prefix, unlike the other extras here.
        intent.putExtra(PREFIX + "showAlternateView", showAlternateView);
        activity.startActivity(intent);
    }

    // The bookshelf's alternate view: the player of the title that is open in it.
    public static void showAlternateView(Activity activity) {
        // -1 means no title is open, and then nothing starts.
        if (OmcActivity.openMediaId != -1) {
            activity.startActivity(new Intent(activity, Activity_AudioPlayer.class).putExtra("mediaId", OmcActivity.openMediaId));
        }
    }

    public static void showSourceUnavailable(Context context) {
        showToast(context, context.getString(R.string.source_unavailable), Boolean.FALSE);
    }

    public static void showPartNotDownloaded(Context context, PartNugget part) {
        // The part's name is filled into the message, which shows for the long duration.
        showToast(context, context.getString(R.string.part_not_downloaded, part.name), Boolean.TRUE);
    }

    public static void showUnavailable(Context context, boolean longDuration) {
        showToast(context, context.getString(R.string.cannotBrowse), Boolean.valueOf(longDuration));
    }
}
