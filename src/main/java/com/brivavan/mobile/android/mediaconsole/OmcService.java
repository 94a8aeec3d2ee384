/*
 * Runs the app's background Android service, which owns the media database, the player, the
 * download queue, the open ePub book and the account credentials, and exposes them as methods that
 * bound clients reach through the binder returned by onBind. onCreate builds these objects in
 * order and registers receivers that onDestroy unregisters. Playback commands go to the player.
 * Downloads pass from startDownload through database queue rows into DownloadQueue. Server syncs
 * are posted to a Handler as delayed messages that start a RefreshTask. Flags such as bound,
 * activityActive, keepRunning and queuePaused let stopIfIdle decide when the service may stop
 * itself, and many methods report failures with a toast instead of throwing.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.view.KeyEvent;

import com.brivavan.mobile.android.epub.EpubBook;
import com.brivavan.mobile.android.epub.EpubContentItem;
import com.brivavan.mobile.android.epub.EpubResource;
import com.brivavan.mobile.android.epub.NavPoint;
import com.brivavan.mobile.android.mediaconsole.framework.AuthException;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.NetworkException;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PlayerBase;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ServerException;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import com.brivavan.mobile.android.mediaconsole.framework.StorageLocation;
import com.brivavan.mobile.android.mediaconsole.framework.UnsupportedFormatException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipException;

import org.json.JSONObject;

import unnamed.AccountCredentials;
import unnamed.Account;
import unnamed.AcsmHelper;
import unnamed.ActivationStore;
import unnamed.AdeptException;
import unnamed.AdobeEpubHandler;
import unnamed.ApiTask;
import unnamed.AppInfo;
import unnamed.AppSettings;
import unnamed.AuthEvent;
import unnamed.BookmarkApi;
import unnamed.DateParser;
import unnamed.DeviceUtil;
import unnamed.EpubHelper;
import unnamed.ErrorLogger;
import unnamed.FileUtil;
import unnamed.LicenseDates;
import unnamed.LicenseValidator;
import unnamed.MediaDatabase;
import unnamed.MediaFiles;
import unnamed.MediaHashes;
import unnamed.NonceGenerator;
import unnamed.RefreshTask;
import unnamed.RightsHelper;
import unnamed.StreamUtil;
import unnamed.ToastUtils;
import unnamed.UrlBuilder;
import unnamed.Analytics;
import unnamed.NotificationHelper;

public class OmcService extends Service {

    // Database vars
    MediaDatabase nuggetStore;
    /**
     * resetDownloadQueue replaces this with a new instance, so a reference held elsewhere can go
     * stale; read the field each time.
     */
    private DownloadQueue downloadQueue;

    // Player vars
    PlayerBase player;

    // File management vars
    String mediaFolder;
    /**
     * Folder for library banner images. initStorage sets it to the banners subfolder when that
     * subfolder can be created, and otherwise leaves it equal to the media folder.
     */
    private String bannerDirectory = "";

    /**
     * Client id read from AppSettings in onCreate. Its string form is sent with activation and
     * sync calls, and fulfillAcsm uses it as the device token when none is stored.
     */
    UUID deviceId;
    /**
     * Loaded lazily from ActivationStore by the methods that need it and set to null by
     * deactivate. loadContentItem replaces it with the handler's credentials when it opens an
     * AdobeEPUB book.
     */
    private AccountCredentials accountInfo;
    /**
     * The single ePub book kept open for the reader. The navigation, spine and content methods
     * close it and open another when a different media id or file is asked for.
     */
    private EpubBook epubBook;

    // Android Service support vars
    NotificationManager notificationManager;
    ConnectivityManager connectivityManager;
    AudioManager audioManager;
    BluetoothA2dp bluetoothA2dp;
    /**
     * True while addMedia, fulfillAcsm or importEpub is running. Each of them clears it in a
     * finally block, so an exception does not leave it set.
     */
    private boolean busy;
    /**
     * Created once per service instance, so every bind and rebind hands clients the same binder
     * object.
     */
    private final IBinder binder = new OmcBinder(this);
    Context context;
    /**
     * Set by onBind and onRebind and cleared by onUnbind. stopIfIdle will not stop the service
     * while it is true.
     */
    private boolean bound;
    /**
     * Cached result of the last isConnected call. addMedia reads it to choose between a
     * no-connection message and a server-unreachable message.
     */
    boolean connected;


    // Behavioral vars
    private boolean syncEnabled;
    /**
     * Set by markActivityActive and cleared by onUnbind. It is one of the flags that keep
     * stopIfIdle from stopping the service.
     */
    boolean activityActive;
    /**
     * While true, stopIfIdle does not stop the service.
     */
    boolean keepRunning;
    /**
     * Holds the last value passed to setPaused, which also suspends or resumes the player to
     * match.
     */
    boolean paused;
    /**
     * Starts true, so nothing is downloaded until startDownloadQueue runs. Each change is also
     * written to AppSettings as the download-queue-paused setting.
     */
    boolean queuePaused;
    /**
     * While true, downloadPart pauses the whole queue unless AppSettings reports a Wi-Fi
     * connection.
     */
    private boolean pendingSync;

    // tracking media details vars
    int currentMediaId;

    // handler constants
    private static final int SYNC_WITH_SERVER = 43053461;
    /**
     * Passed as the action argument to scheduleUpdate and RefreshTask. Some callers pass this
     * value plus one as a separate action.
     */
    private static final int SYNC_WITH_DELAY = 88734676;
    /**
     * Delay in milliseconds, one minute, for a sync scheduled without clearing. A clearing request
     * is posted after 100 ms instead.
     */
    private static final int DELAYED_SYNC_TIME = 60000;

    // handlers and receivers
    private Handler handler;
    /**
     * Registered in onCreate for connectivity changes, and also for device idle mode changes on
     * API 23 and later.
     */
    private BroadcastReceiver networkReceiver;
    BluetoothProfile.ServiceListener bluetoothListener;
    private BroadcastReceiver headsetReceiver;
    /**
     * Unlike the other receivers, this one is registered only by registerMediaButtonReceiver.
     * onDestroy still tries to unregister it and swallows the exception when it was never
     * registered.
     */
    private BroadcastReceiver mediaButtonReceiver;
    private BroadcastReceiver configurationReceiver;
    private BroadcastReceiver mediaMountedReceiver;
    private BroadcastReceiver widgetReceiver;

    /**
     * Runs before the service has a usable Context, so it only sets defaults and creates the
     * handler and receivers. Anything that needs system services is built in onCreate. A
     * currentMediaId of -1 means no current title, and queuePaused true keeps downloads idle until
     * the queue is started.
     */
    public OmcService() {
        this.currentMediaId = -1;
        this.bannerDirectory = "";

        this.connected = false;
        this.deviceId = null;
        this.queuePaused = true;
        this.accountInfo = null;
        this.epubBook = null;
        this.busy = false;
        this.bound = false;
        this.paused = false;
        this.syncEnabled = false;
        this.pendingSync = false;

        this.connectivityManager = null;
        this.notificationManager = null;
        this.keepRunning = false;
        this.nuggetStore = null;
        this.player = null;
        this.activityActive = false;
        this.mediaFolder = "";
        this.audioManager = null;
        this.downloadQueue = null;
        this.bluetoothA2dp = null;

        this.handler = new MessageHandler(this);
        this.networkReceiver = new NetworkReceiver(this);
        this.bluetoothListener = new BluetoothListener(this);
        this.headsetReceiver = new HeadsetReceiver(this);
        this.mediaButtonReceiver = new MediaButtonReceiver(this);
        this.configurationReceiver = new ConfigurationReceiver(this);
        this.mediaMountedReceiver = new MediaMountedReceiver(this);
        this.widgetReceiver = new WidgetReceiver(this);

    }

    /**
     * The order of steps matters. initStorage must set mediaFolder before DownloadQueue and the
     * player receive the service, and the database must exist before both of them are built. The
     * player class is chosen from a stored setting that switchPlayer writes. The crash handler is
     * installed before any of this work starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.context = this;

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        initStorage();
        deviceId = AppSettings.getClientId(context);
        nuggetStore = new MediaDatabase(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        downloadQueue = new DownloadQueue(context, this, nuggetStore, notificationManager);

        // setup player
        if (AppSettings.getVariablePlayer(this)) {
            player = new ModernPlayer(this, notificationManager, nuggetStore);
        } else {
            player = new LegacyPlayer(this, notificationManager, nuggetStore);
        }

        // This flag holds the stored sync setting, and every server sync in this
        // class checks it before going out.
        syncEnabled = AppSettings.isAutoSync(this);

        // Fills the connected field before the startup thread begins.
        isConnected();

        Thread startupThread = new StartupThread(this);
        // The startup thread runs one step below normal priority.
        startupThread.setPriority(Thread.NORM_PRIORITY - 1);
        startupThread.start();

        // setup broadcast receivers
        IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        // Device idle mode broadcasts exist only from API 23, so that action is added only when
        // the SDK is above 22.
        if (Build.VERSION.SDK_INT > 22) {
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        }
        registerReceiver(networkReceiver, filter);
        registerReceiver(configurationReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));

        filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        registerReceiver(headsetReceiver, filter);

        filter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OmcWidgetPauseEvent");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.OmcWidgetSkipBackEvent");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.OmcWidgetBookmarkEvent");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.OmcWidgetAutoRefreshEvent");
        registerReceiver(widgetReceiver, filter);

        filter = new IntentFilter("android.intent.action.MEDIA_MOUNTED");
        // MEDIA_MOUNTED broadcasts carry a file: URI, so the filter needs the file data scheme or
        // the broadcast would not match it.
        filter.addDataScheme("file");
        registerReceiver(mediaMountedReceiver, filter);
    }

    /**
     * Cancels notifications, sends a final player state, releases the player and unregisters each
     * receiver. Each unregister has its own try, so one receiver that was never registered does
     * not stop the rest from being unregistered. The database is closed last, once nothing above
     * still needs it.
     */
    @Override
    public void onDestroy() {

        NotificationHelper.cancelAll(getApplicationContext(), notificationManager);

        // Sends the current title with -1 values and playing false, so listeners see that playback
        // has ended.
        ToastUtils.broadcastPlayerState(getApplicationContext(), currentMediaId, -1, -1f, Boolean.valueOf(false));
        if (player != null) {
            player.release();
            player = null;
        }

        // Resets the activity-side record of the open title to -1.
        OmcActivity.openMediaId = -1;

        try {
            unregisterReceiver(networkReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(configurationReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(mediaMountedReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(mediaButtonReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(widgetReceiver);
        } catch (Exception e) {
        }

        nuggetStore.close();

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {

        ErrorLogger.log("Low Memory");

        super.onLowMemory();
    }

    /**
     * Marks the service bound so stopIfIdle keeps it alive. Every client receives the same binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        bound = true;

        return binder;
    }

    /**
     * onUnbind returns true, so Android calls onRebind for later clients. The flag has to be set
     * again here because onUnbind cleared it.
     */
    @Override
    public void onRebind(Intent intent) {
        bound = true;

        super.onRebind(intent);
    }

    /**
     * Handles two kinds of start intent. One carries a mediaId extra and asks to play that title;
     * the other carries a key event that is replayed as a media button press. Everything runs
     * inside one catch-all, so a null intent or any failure is swallowed, and the method still
     * returns START_STICKY so the service is restarted.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {

            if (intent.hasExtra("mediaId") && player != null) {
                int mediaId = intent.getIntExtra("mediaId", -1);

                MediaNugget media = getMedia(mediaId);
                // Playback starts only for a valid, unexpired audiobook that is either a different
                // title from the current one or not currently playing. Any other request just
                // broadcasts the current player state.
                if (media != null && (media.mediaId.intValue() != currentMediaId || (player != null && !player.isPlaying())) && media.type.equals(ContentType.Audiobook) && media.isValid(getApplicationContext()) && !media.isExpired()) {
                    // When the user is signed in, sync is on and the device is online, a clearing
                    // refresh is scheduled, which posts the sync message after 100 ms. In that
                    // case play is not called here.
                    if (OmcApplication.getInstance().isSignedIn() && syncEnabled && isConnected()) {
                        scheduleUpdate(media, SYNC_WITH_DELAY + 1, true);
                        return START_STICKY;
                    }
                    play(mediaId);
                    return START_STICKY;
                }
                ToastUtils.broadcastPlayerState(getApplicationContext(), currentMediaId, -1, -1f, Boolean.valueOf(isPlaying()));
            } else if (intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                handleMediaKey(intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT), intent.getBooleanExtra("notification", false));
            }
        } catch (Throwable t) {
            // eat the exception
        }

        return START_STICKY;
    }

    /**
     * Returns true so that a later bind from a client calls onRebind rather than onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        try {
            // Cleared before stopIfIdle because that check refuses to stop while either is true.
            bound = false;
            activityActive = false;
            stopIfIdle();
        } catch (Exception e) {
            // eat the exception
        }

        return true;
    }

    /**
     * Acts only on ACTION_UP, so each press is handled once even though a key down event precedes
     * it. Any exception is logged with code 1067 and not rethrown, despite the throws clause.
     */
    private void handleMediaKey(KeyEvent key, boolean fromNotification) throws RemoteException {

        try {
            if (key != null && key.getAction() == KeyEvent.ACTION_UP) {
                switch (key.getKeyCode()) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (player.isPlaying()) {
                            pausePlayback();
                        } else {
                            playCurrentAudiobook();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        stopPlayback();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (player.isPlaying()) {
                            // With auto rewind on, or for a press from the notification, next and
                            // previous jump 15 seconds instead of moving between chapter marks.
                            // Both keys do nothing while playback is paused.
                            if (player.isAutoRewindEnabled() || fromNotification) {
                                fastForward();
                            } else {
                                skipToNext();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (player.isPlaying()) {
                            if (player.isAutoRewindEnabled() || fromNotification) {
                                rewind();
                            } else {
                                skipToPrevious();
                            }
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        playCurrentAudiobook();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        pausePlayback();
                        break;
                    // Eject uses stopPlayer, which also leaves foreground mode and removes the
                    // player notification.
                    case KeyEvent.KEYCODE_MEDIA_EJECT:
                        stopPlayer();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(1067, e);
        }
    }

    /**
     * Static entry point that lets code holding a service reference reach the private key handler.
     */
    static void dispatchMediaKey(OmcService service, KeyEvent key, boolean fromNotification) throws RemoteException {
        service.handleMediaKey(key, fromNotification);
    }

    // applies the upgrade steps for data stored by an older version
    static void migrate(OmcService service, Context context, int previousVersion) {

        // Each upgrade step runs when the previous version is below that step's threshold. A
        // device several versions behind therefore runs every later step in order: from 305000,
        // the steps at 310000, 314001 and 320010 run, but the steps at 300000 and 304000 do not.
        // The upgraded and version flags are set before any step runs. Because the whole migration
        // sits in one catch-all, a failing step silently skips the steps after it.
        try {
            AppSettings.setUpgraded(context, Boolean.valueOf(true));
            AppSettings.setVersionFlag(context, Integer.valueOf(1));
            ErrorLogger.clear();

            // Deletes every Last and Furthest bookmark of every title, then vacuums the database
            // to reclaim the freed space.
            if (previousVersion < 300000) {
                for (Integer mediaId : service.nuggetStore.getAllMediaIds()) {
                    for (Integer bookmarkId : service.nuggetStore.getBookmarkIds(mediaId, BookmarkType.Last)) {
                        service.nuggetStore.deleteBookmark(bookmarkId, false);
                    }
                    for (Integer bookmarkId : service.nuggetStore.getBookmarkIds(mediaId, BookmarkType.Furthest)) {
                        service.nuggetStore.deleteBookmark(bookmarkId, false);
                    }
                }
                service.nuggetStore.vacuum();
            }

            // Hides the named source only when it exists with a non-negative id, then saves it.
            if (previousVersion < 304000) {
                SourceNugget source = service.nuggetStore.getSourceByName("fulfill.brivavan.com");
                if (source != null && source.sourceId.intValue() >= 0) {
                    source.display = false;
                    service.nuggetStore.saveSource(source);
                }
            }

            if (previousVersion < 310000 && OmcApplication.getInstance().isSignedIn() && AppSettings.getOneToken(context) != null) {
                service.syncWithServer();
            }

            // A signed-in user without a one token checks the account status first. When that call
            // fails or returns nothing, the device is activated with a freshly fetched session
            // token; otherwise the device is reported to the server.
            if (previousVersion < 314001 && OmcApplication.getInstance().isSignedIn() && AppSettings.getOneToken(context) == null) {
                BookmarkApi api = new BookmarkApi(service.context, service);
                JSONObject status = null;
                try {
                    status = api.fetchJson(UrlBuilder.ACCOUNT_STATUS);
                } catch (Throwable t) {
                }

                if (status == null) {
                    service.activateWithSession(api.fetchToken(), false);
                } else {
                    BookmarkApi.reportDevice(service.context, service);
                }
            }

            if (previousVersion < 320010) {
                MediaFiles.migrate(service.nuggetStore);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Handles handler messages. It reads the connection state fresh from ConnectivityManager
     * rather than from the cached connected field. Only SYNC_WITH_SERVER is acted on: it starts a
     * RefreshTask with arg1 as the action, obj as the media, and arg2 == 1 as the last flag.
     * scheduleUpdate sets arg2 to 0, so that flag is false for the messages it posts. A message
     * that arrives while offline is dropped, not retried.
     */
    static void handleSyncMessage(OmcService service, Message message) {

        boolean connected;
        if (service.connectivityManager != null) {
            NetworkInfo network = service.connectivityManager.getActiveNetworkInfo();
            connected = network != null && network.isConnected();
        } else {
            connected = false;
        }

        if (message != null && connected) {
            switch (message.what) {
                case SYNC_WITH_SERVER:
                    new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new Object[]{service.getApplicationContext(), service, message.arg1, 99999112, message.obj, message.arg2 == 1});
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Always returns true; only the side effect on activityActive matters.
     */
    static boolean markActivityActive(OmcService service) {
        service.activityActive = true;
        return true;
    }

    /**
     * Writes mount state 2 only when external storage is mounted and writes nothing otherwise.
     * Failures are logged with code 1034 and shown as a storage error.
     */
    static void checkStorageMounted(OmcService service) {
        try {
            if (AppInfo.isExternalStorageMounted()) {
                AppSettings.setMediaMountState(service, Integer.valueOf(2));
            }
        } catch (Exception e) {
            ErrorLogger.log(1034, e);
            ToastUtils.showError(service, service.getApplicationContext().getResources().getString(R.string.error_storage_state), e, 1034);
        }
    }

    /**
     * Passes false, so an empty queue here does not lead to stopIfIdle.
     */
    static void continueDownloads(OmcService service) {
        service.processNextDownload(false);
    }

    /**
     * Clears the account held by the application object. deactivate calls this as its last step.
     */
    public static void clearAccount() {
        OmcApplication.getInstance().setAccount((Account) null);
    }

    /**
     * Calls getCurrentMediaId first so an unset currentMediaId is loaded from the resume position.
     * Returns null when there is still no current title or when the lookup fails.
     */
    public final MediaNugget getCurrentMedia() throws RemoteException {

        MediaNugget media = null;

        try {
            getCurrentMediaId();
            if (currentMediaId >= 0) {
                media = nuggetStore.getMedia(Integer.valueOf(currentMediaId));
            }
        } catch (Exception e) {
            ErrorLogger.log(1066, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_current_title), e, 1066);
            return null;
        }

        return media;
    }

    /**
     * Loads the id lazily: while it is -1, the database's resume position is read and cached. A
     * failed lookup leaves -1 in place, so the next call tries again.
     */
    public final int getCurrentMediaId() throws RemoteException {

        try {
            if (currentMediaId == -1) {
                currentMediaId = nuggetStore.getResumePosition(context);
            }
        } catch (Exception e) {
        }

        return currentMediaId;
    }

    /**
     * Updating lastPlayedDate makes this title the one getResumePosition returns the next time the
     * service starts.
     */
    public final void setCurrentMedia(MediaNugget media, boolean notifyWearable) {

        // A null media fails on this line, and the failure is only logged with code 1123.
        try {
            currentMediaId = media.mediaId;
            media.lastPlayedDate = new Date();
            nuggetStore.updateLastPlayedDate(media);

            if (notifyWearable) {
                OmcWearableIntentService.notifyMediaChanged(context, media, getPlayerStatusText());
            }

            ToastUtils.broadcastLibraryChanged(context);
        } catch (Throwable t) {
            ErrorLogger.log(1123, t);
        }
    }

    /**
     * Gets the ConnectivityManager on demand if it was not yet set, and stores the answer in
     * connected for later reads.
     */
    public final boolean isConnected() {

        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        connected = ((network != null && network.isConnected()));

        return connected;
    }

    /**
     * Reports only that the device has a mobile network type, not that the device is connected
     * through it.
     */
    public final boolean hasMobileNetwork() {

        boolean hasMobile = false;

        if (connectivityManager != null) {
            hasMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
        }

        return hasMobile;
    }

    public final boolean isPendingSync() {
        return pendingSync;
    }

    /**
     * Resolves mediaFolder from the storage setting and proves the folder is writable by creating
     * a temp file in it. It then switches to the media subfolder and creates the banners folder
     * and a .nomedia file beneath it. When the folder is missing or not writable, it shows an
     * error and returns false; startDownload, addMedia, fulfillAcsm and importEpub stop in that
     * case. Those operations call it each time they run, so mediaFolder follows changes to the
     * storage setting.
     */
    final boolean initStorage() {

        try {

            StorageLocation location = AppSettings.getStorageSetting(getApplicationContext());

            switch (location) {
                case Device:
                    mediaFolder = getApplicationContext().getFilesDir().getAbsolutePath();
                    break;
                case MemoryCard:
                    mediaFolder = AppInfo.getExternalFolder(getApplicationContext());
                    break;
                // An Other location with no stored path falls back to the memory card. The setting
                // is rewritten so that later calls skip this fallback.
                case Other:
                    mediaFolder = AppInfo.getStoragePath(getApplicationContext());
                    if (mediaFolder.length() == 0) {
                        AppSettings.setStorageSetting(getApplicationContext(), StorageLocation.MemoryCard);
                        mediaFolder = AppInfo.getExternalFolder(getApplicationContext());
                    }
                    break;
                default:
                    break;
            }

            // Starts equal to the base folder, so banners still have a folder if the subfolder
            // cannot be made.
            bannerDirectory = mediaFolder;

            // ensure the folder is available
            File folder = new File(mediaFolder);
            File tempFile = new File(folder, "omc.tmp");
            // The temp file is deleted first because createNewFile returns false when the file
            // already exists, which would be read as an unwritable folder.
            tempFile.delete();

            if (folder.exists() && folder.canWrite() && tempFile.createNewFile()) {

                // The result of mkdir is ignored and exists() decides whether the path is used, so
                // a folder left from an earlier run is accepted as well.
                folder = new File(folder, getString(R.string.media_subfolder));
                folder.mkdir();

                if (folder.exists()) {
                    mediaFolder = folder.getAbsolutePath();
                }

                File bannerFolder = new File(mediaFolder, "banners");
                bannerFolder.mkdir();

                if (bannerFolder.exists()) {
                    bannerDirectory = bannerFolder.getAbsolutePath();
                }

                // A .nomedia file keeps Android's media scanner from indexing the downloaded
                // files. Failing to create it is ignored.
                File noMediaFile = new File(mediaFolder, ".nomedia");
                try {
                    if (!noMediaFile.exists()) {
                        noMediaFile.createNewFile();
                    }
                } catch (IOException e) {

                }

            } else {
                // Sends control to the shared error path in the catch block below.
                throw new Exception();
            }

        } catch (Exception e) {
            Context context = getApplicationContext();

            String path = "";
            // The device location is shown by its string resource rather than its path. Other
            // locations show mediaFolder, inserted into the message as a space followed by the
            // path in parentheses.
            if (AppSettings.getStorageSetting(context).equals(StorageLocation.Device)) {
                path = context.getString(R.string.device_storage);
            } else {
                path = mediaFolder;
            }

            if (path != null && path.length() > 0) {
                path = String.format(" (%s)", path);
            }

            String message = String.format(context.getString(R.string.error_media_folder), path);
            ToastUtils.showMessage(context, message, Boolean.valueOf(true));

            return false;
        }

        return true;
    }

    public final void startSync() {
        startBackgroundTask();
    }

    /**
     * Each call creates and starts a new SyncThread one step below normal priority.
     */
    private void startBackgroundTask() {
        Thread thread = new SyncThread(this);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    public final void runMaintenance() {
        try {
            Thread thread = new MaintenanceThread(this);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.run();
        } catch (Exception e) {
        }
    }

    /**
     * Tears down activation in order. The credentials deactivate themselves, device.xml and the
     * stored activation are removed, the account settings are set to null, and listeners are told.
     * If the user is still signed in, callApi is then sent an account URL built from a hash of the
     * device XML, with an empty body, before the application's account is cleared. A deactivation
     * error is shown with its own message and code; any other failure is only logged with code
     * 1111.
     */
    public final void deactivate() {
        try {

            if (accountInfo == null) {
                accountInfo = ActivationStore.loadCredentials(context);
            }

            if (accountInfo != null) {
                accountInfo.deactivate();
            }

            accountInfo = null;

            Context context = this.context;
            File deviceFile = new File(AcsmHelper.getDataDirectory(context), "device.xml");
            if (deviceFile.exists()) {
                deviceFile.delete();
            }

            ActivationStore.clear(context);
            AppSettings.setAdobeUuid(context, (String) null);
            AppSettings.setOneToken(context, (String) null);
            AppSettings.setOneName(context, (String) null);
            AppSettings.setAdobeDevice(context, (String) null);
            AppSettings.setActivated(context, Boolean.valueOf(false));

            ToastUtils.broadcastPlayerState(this.context, -1, -1, -1f, Boolean.valueOf(isPlaying()));
            ToastUtils.broadcastAccountChanged(this.context);

            OmcActivity.openMediaId = -1;

            if (OmcApplication.getInstance().isSignedIn()) {
                callApi(BookmarkApi.buildAccountUrl(RightsHelper.sha1HexUtf16Swapped(DeviceUtil.getDeviceXml(this.context, false))), "");
            }
            clearAccount();
        } catch (AdeptException e) {
            ToastUtils.showError(this.context, e.getMessage(), null, e.errorCode);
        } catch (Throwable t) {
            ErrorLogger.log(1111, t);
        }
    }

    /**
     * After the player changes speed, the wearable is sent the new state. Volume boost is reported
     * as on when the player's boost is above 1.
     */
    public final void setPlaybackSpeed(float speed) {

        if (player != null) {
            player.setPlaybackSpeed(speed);

            Context context = getApplicationContext();
            OmcWearableIntentService.notifyPlayerState(context, player.getMediaId(), player.isPlaying(), player.getVolumeBoost() > 1, player.getPlaybackSpeed());
        }
    }

    /**
     * Broadcasts a VolumeBoostChange intent, then sends the wearable the boost as on when the
     * requested value is above 1.0.
     */
    public final void setVolumeBoost(float boost) {

        if (player != null) {
            player.setVolumeBoost(boost);

            getApplicationContext().sendBroadcast(new Intent("com.brivavan.mobile.android.mediaconsole.VolumeBoostChange"));

            Context context = getApplicationContext();
            OmcWearableIntentService.notifyPlayerState(context, player.getMediaId(), player.isPlaying(), boost > 1.0F, player.getPlaybackSpeed());
        }
    }

    public final void setEqualizer(int equalizerId) {
        if (player != null) {
            player.setEqualizer(equalizerId);
        }
    }

    /**
     * Returns 1.0, normal speed, when no player exists.
     */
    public final float getPlaybackSpeed() {
        float speed = 1.0F;

        if (player != null) {
            speed = player.getPlaybackSpeed();
        }

        return speed;
    }

    public final void setSleepTimer(int minutes) {
        if (player != null) {
            player.setSleepTimer(minutes);
        }
    }

    // expose player functionality
    public final boolean getAutoRewindSetting() {

        // Without a player this returns the stored setting, so the answer is available before a
        // player has been built.
        boolean autoRewind = false;

        if (player != null) {
            autoRewind = player.isAutoRewindEnabled();
        } else {
            autoRewind = AppSettings.getAutoRewind(getApplicationContext());
        }

        return autoRewind;
    }

    public final void setAutoRewind(boolean setting) {

        if (player != null) {
            player.setAutoRewind(setting);
        }
    }

    /**
     * Integer.MIN_VALUE means there is no player, which keeps it apart from any real part number.
     */
    public final int getCurrentPartNumber() {

        int currentPart = Integer.MIN_VALUE;

        if (player != null) {
            currentPart = player.getCurrentPartNumber();
        }

        return currentPart;
    }

    /**
     * Returns -1 when no player exists, the same value the player uses for no part.
     */
    public final int getCurrentPartId() throws RemoteException {
        if (player != null) {
            return player.getCurrentPartId();
        }
        return -1;
    }

    /**
     * Returns null when no part is loaded (id -1) or the lookup fails. A failure also shows an
     * error with code 1025.
     */
    public final PartNugget getCurrentPart() {

        PartNugget part = null;

        try {
            if (player != null && player.getCurrentPartId() != -1) {
                part = nuggetStore.getPart(Integer.valueOf(player.getCurrentPartId()));
            }
        } catch (Exception e) {
            ErrorLogger.log(1025, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_current_part), e, 1025);
            return null;
        }

        return part;
    }

    /**
     * Position in milliseconds within the current part. Returns 0 both when there is no player and
     * when reading fails.
     */
    public final int getCurrentPosition() throws RemoteException {

        int position = 0;

        try {
            if (player != null) {
                position = player.getCurrentPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }

        return position;
    }

    // seconds elapsed from the start of the media
    public final int getMediaPosition() {

        // Adds the stored lengths of every earlier part to the player position converted to
        // seconds. With parts of 120 and 180 seconds and the player 45000 ms into part 3, the
        // result is 300 + 45 = 345.
        int position = 0;

        PartNugget part = player.getCurrentPart();
        if (part != null) {
            position = nuggetStore.sumPartLengths(part.mediaId, Integer.valueOf(part.number.intValue() - 1)) + player.getCurrentPosition() / 1000;
        }

        return position;
    }

    /**
     * Any failure counts as not playing, so callers can use this in conditions without their own
     * try.
     */
    public final boolean isPlaying() throws RemoteException {

        boolean playing = false;

        try {
            if (player != null) {
                playing = player.isPlaying();
            }
        } catch (Throwable t) {
            // eat this exception
            return false;
        }

        return playing;
    }

    /**
     * True only on API 16 or later with a player whose class is exactly ModernPlayer; a subclass
     * would not match.
     */
    public final boolean isModernPlayer() {
        return Build.VERSION.SDK_INT > 15 && player != null && player.getClass().equals(ModernPlayer.class);
    }

    public final void pausePlayback() throws RemoteException {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Stores the flag, then suspends or resumes the player to match it.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            player.suspend();
        } else {
            player.resume();
        }
    }

    /**
     * Starts the current title only when nothing is playing. currentMediaId is used as it stands
     * and is not reloaded from the resume position here.
     */
    public final void resumePlayback() {
        try {
            if (!isPlaying()) {
                playPart(currentMediaId, true);
            }
        } catch (Exception e) {
            ErrorLogger.log(1029, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_start_playback), e, 1029);
        }
    }

    public final void stopPlayback() throws RemoteException {

        if (player != null) {
            player.stop();
        }
    }

    /**
     * Besides stopping the player, this leaves foreground mode and removes the player
     * notification, which stopPlayback does not do.
     */
    public final void stopPlayer() {
        if (player != null) {
            player.stop();
        }

        stopForeground(true);
        NotificationHelper.cancel(getApplicationContext(), notificationManager, NotificationHelper.PLAYER_ID);
    }

    /**
     * Moves to the next chapter mark in the current part. When the position is before the first
     * mark (index below 0) or on the last mark, it moves to the start of the next part instead.
     * With three marks and index 2, playAdjacentPart(true, 0) runs; with index 1, mark 2 plays.
     * Nothing happens when the player has no mark list.
     */
    public final void skipToNext() {

        if (player != null) {
            if (player.getMarkers() != null) {

                int index = player.getCurrentMarkerIndex();
                if (index < 0 || index >= player.getMarkers().size() - 1) {

                    // continue with the next part
                    playAdjacentPart(true, 0);
                } else {
                    // update player with new mark
                    player.playFromMark(player.getMarkers().get(index + 1), true);
                }
            }
        }
    }

    /**
     * If playback is more than 5 seconds past the current mark, the mark restarts. Otherwise
     * playback moves to the earlier mark, and from the first mark it moves to the last mark of the
     * previous downloaded part. For example, with marks at 0 and 60000 ms, index 1 and the player
     * at 62000 ms, 62000 is not above 65000, so mark 0 plays.
     */
    public final void skipToPrevious() {

        if (player != null) {

            if (player.getMarkers() != null) {

                int index = player.getCurrentMarkerIndex();
                if (index >= 0 && player.getCurrentPosition() > player.getMarkers().get(index).position + 5000.0F) {

                    // restart the current mark
                    player.playFromMark(player.getMarkers().get(index), true);
                } else if (index > 0 && index < player.getMarkers().size()) {

                    // update player with new mark
                    player.playFromMark(player.getMarkers().get(index - 1), true);
                } else {
                    try {

                        PartNugget part = nuggetStore.getPreviousDownloadedPart(player.getCurrentPartId());
                        if (part == null) {
                            return;
                        }

                        List<BookmarkNugget> marks = nuggetStore.getMarkerBookmarks(part.partId);
                        // When the previous part has no marks, playback stays where it is.
                        if (marks.size() <= 0) {
                            return;
                        } else {
                            // play the last mark of the previous part
                            player.playFromMark(marks.get(marks.size() - 1), true);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(1027, e);
                        ToastUtils.showError(context, context.getResources().getString(R.string.error_previous_part), e, 1027);
                    }
                }
            }
        }
    }

    /**
     * Jumps 15 seconds ahead within the part, or carries the overflow into the next part. At
     * 590000 ms of a 600000 ms part, 590000 is not below 585000, so the next part starts at 15000
     * - 10000 = 5000 ms. It acts only while playing, and any failure is ignored.
     */
    public final void fastForward() {

        try {
            if (player != null && player.isPlaying()) {

                int duration = getCurrentPartDuration();
                int currentPosition = getCurrentPosition();

                if (currentPosition < duration - 15000) {
                    seekTo(currentPosition + 15000);
                } else {
                    playAdjacentPart(true, 15000 - (duration - currentPosition));
                }
            }
        } catch (Exception e) {
            // eat the exception for now
        }
    }

    /**
     * Jumps back 15 seconds within the part; at exactly 15000 ms it lands on 0. Below 15 seconds
     * it builds a mark in the previous downloaded part whose position is the current position
     * minus 15000, so 6000 ms gives -9000. With no earlier part, it seeks to the start of the
     * current one.
     */
    public final void rewind() {

        int currentPosition;

        try {

            if (player == null || !player.isPlaying()) {
                return;
            }

            currentPosition = getCurrentPosition();
            if (currentPosition >= 15000) {

                int position;
                if (currentPosition > 15000) {
                    position = currentPosition - 15000;
                } else {
                    position = 0;
                }

                seekTo(position);
                return;
            }

            if (player == null) {
                return;
            }

            if (player.getCurrentPartId() == -1) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        try {
            PartNugget part = nuggetStore.getPreviousDownloadedPart(player.getCurrentPartId());

            if (part == null || part.partId.intValue() == -1) {
                // can't rewind before the first part
                seekTo(0);
                return;
            }

            BookmarkNugget mark = new BookmarkNugget();
            mark.type = BookmarkType.MediaMarker;
            mark.contentType = ContentType.Audiobook;
            mark.partId = part.partId;
            mark.mediaId = part.mediaId;
            mark.position = currentPosition - 15000;
            player.playFromMark(mark, true);
        } catch (Exception e) {
            try {
                ErrorLogger.log(1028, e);
                ToastUtils.showError(context, context.getResources().getString(R.string.error_rewind), e, 1028);
            } catch (Exception e2) {
                // eat the exception
            }
        }
    }

    /**
     * Builds a MediaMarker bookmark for the neighbouring part and hands it to the player, so part
     * jumps go through the same path as chapter marks. Forward uses getPart(id, true), the same
     * lookup getNextPart uses; backward uses the previous downloaded part. Nothing happens when no
     * part is loaded or there is no neighbour (null or id -1).
     */
    private void playAdjacentPart(boolean forward, int nextPartPosition) {
        // get the adjacent part and start it at the given position
        if (player != null) {
            if (player.getCurrentPartId() != -1) {
                try {
                    PartNugget currentPart = forward ? nuggetStore.getPart(player.getCurrentPartId(), true) : nuggetStore.getPreviousDownloadedPart(player.getCurrentPartId());

                    if (currentPart == null || currentPart.partId.intValue() == -1) {
                        return;
                    }

                    BookmarkNugget mark = new BookmarkNugget();
                    mark.contentType = ContentType.Audiobook;
                    mark.type = BookmarkType.MediaMarker;
                    mark.partId = currentPart.partId;
                    mark.mediaId = currentPart.mediaId;
                    mark.position = nextPartPosition;

                    player.playFromMark(mark, true);

                } catch (Exception e) {
                    ErrorLogger.log(1026, e);
                    ToastUtils.showError(context, context.getResources().getString(R.string.error_next_part), e, 1026);
                }
            }
        }
    }

    /**
     * Same call the player receives from playPart(mediaId, true).
     */
    public final void play(int mediaId) {
        if (player != null) {
            player.play(mediaId, true);
        }
    }

    /**
     * Unlike onStartCommand, this checks AppSettings.isAutoSync directly instead of the
     * syncEnabled field. Failures are logged with code 1029 and shown as a playback error.
     */
    private void playCurrentAudiobook() {

        try {
            if (!isPlaying()) {
                MediaNugget media = getCurrentMedia();
                if (media == null) {
                    return;
                }

                // only audiobooks are played here
                if (media.type != ContentType.Audiobook) {
                    return;
                }

                // ensure we have the most current info before playing
                if (OmcApplication.getInstance().isSignedIn() && AppSettings.isAutoSync(context) && isConnected()) {
                    // Playback is handed to the scheduled refresh, which is posted after 100 ms
                    // because clear is true.
                    scheduleUpdate(media, SYNC_WITH_DELAY + 1, true);
                    return;
                } else {
                    playPart(media.mediaId.intValue(), true);
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(1029, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_start_playback), e, 1029);
        }
    }

    /**
     * Lowers the music stream by one step. Flags 0 means the system volume panel is not shown.
     */
    public final void volumeDown() {
        if (player != null && audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume - 1, 0);
        }
    }

    /**
     * Raises the music stream one step, capped at the stream maximum; at 15 of 15 the value stays
     * 15. streamMaxVolume is reused to hold the target value.
     */
    public final void volumeUp() {
        if (player != null && audioManager != null) {
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volume = streamVolume + 1;
            if (volume <= streamMaxVolume) {
                streamMaxVolume = volume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamMaxVolume, 0);
        }
    }

    /**
     * Files are kept only when the caller asks and the history setting keeps at least one title.
     * With a history count of 0, the files are always deleted.
     */
    public final void deleteMedia(int mediaId, boolean keepFiles) {

        boolean shouldKeep = keepFiles && (AppSettings.getHistoryCount(context).intValue() > 0);

        removeMedia(Integer.valueOf(mediaId),
                shouldKeep,
                true);
    }

    /**
     * Pauses and rebuilds the download queue first, so no queued download of the title is still
     * running while its parts are reset. It then deletes each part file, the cover, the thumbnail
     * and, unless it is the shared media folder, the title's own folder. The database record is
     * marked deleted and old media is purged against the history count. startDownloadQueue then
     * runs regardless, so downloads resume after a removal even if the queue was paused
     * beforehand.
     */
    private void removeMedia(Integer mediaId, boolean keepFiles, boolean notify) {

        try {
            Context context = getApplicationContext();
            MediaNugget media = nuggetStore.getMedia(mediaId);
            Analytics.trackRemoval(this, media, this);

            // Clearing the current title makes getCurrentMediaId reload the resume position on its
            // next call.
            if (currentMediaId == mediaId.intValue()) {
                currentMediaId = -1;
            }

            resetDownloadQueue();

            // resetPart sends a part broadcast only for eBook parts; other types are reset
            // quietly.
            boolean isEBook = media.type.equals(ContentType.eBook);
            for (PartNugget part : nuggetStore.getParts(mediaId)) {
                resetDownload(part.partId.intValue(), false);
                resetPart(part, isEBook);
            }

            if (!keepFiles) {
                // mediaPath and the file name are joined by plain string concatenation, with no
                // separator added.
                File thumbnail = new File(media.mediaPath + media.thumbnailFileName);
                if (thumbnail.exists()) {
                    thumbnail.delete();
                }

                File cover = new File(media.mediaPath + media.imageFileName);
                if (cover.exists()) {
                    cover.delete();
                }

                // The shared media folder itself is never deleted. File.delete also fails on a
                // folder that still holds files.
                if (!media.mediaPath.equals(mediaFolder)) {
                    File folder = new File(media.mediaPath);
                    if (folder.exists()) {
                        folder.delete();
                    }
                }
            }

            // The player is stopped and hidden only when it holds this title.
            if (player != null && player.getMediaId() == mediaId.intValue()) {
                stopPlayer();
            }

            OmcWearableIntentService.notifyMediaRemoved(getApplicationContext(), media);
            nuggetStore.setMediaDeleted(mediaId, keepFiles);
            nuggetStore.purgeOldMedia(AppSettings.getHistoryCount(context).intValue());
            ToastUtils.broadcastStorageChanged(this);
        } catch (Exception e) {
            ErrorLogger.log(1037, e);
            ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_remove_title), e, 1037);
        }

        // This call sits outside the try, so it runs even after a failure above.
        startDownloadQueue();

        if (notify) {
            ToastUtils.broadcastLibraryChanged(this);
        }

        try {
            ToastUtils.broadcastPlayerState(this, -1, -1, -1.0F, Boolean.valueOf(isPlaying()));
        } catch (Throwable t) {
        }
    }

    /**
     * Does anything only while the queue is paused. It clears the flag, writes it to settings, and
     * passes every queued part id in database order to downloadPart. When the queue is already
     * running, the call does nothing. The queue-state broadcast goes out in the finally block even
     * if feeding parts fails.
     */
    final void startDownloadQueue() {

        if (queuePaused) {
            queuePaused = false;

            AppSettings.setDownloadQueuePaused(this.getApplicationContext(), Boolean.valueOf(false));

            try {
                List<Integer> parts = nuggetStore.getPartIds();
                for (Integer partId : parts) {

                    downloadPart(partId);
                }
            } catch (Throwable t) {

            } finally {
                ToastUtils.broadcastQueueState(getApplicationContext());
            }
        }
    }

    /**
     * Pauses by discarding the live queue: it is stopped and cleared, then replaced by a new
     * DownloadQueue. The database queue rows are not touched, so startDownloadQueue can feed them
     * back later.
     */
    final void resetDownloadQueue() {

        queuePaused = true;

        AppSettings.setDownloadQueuePaused(this.getApplicationContext(), Boolean.valueOf(true));

        downloadQueue.stop();
        downloadQueue.clear();
        downloadQueue = new DownloadQueue(context, this, nuggetStore, notificationManager);

        try {
            // Blocks the calling thread for half a second before the new state is broadcast.
            Thread.sleep(500);
        } catch (Exception e) {
        }

        ToastUtils.broadcastQueueState(getApplicationContext());
    }

    public final boolean isQueuePaused() throws RemoteException {
        return queuePaused;
    }

    public final void pauseDownloads() throws RemoteException {
        resetDownloadQueue();
    }

    public final void resumeDownloads() throws RemoteException {
        startDownloadQueue();
    }

    /**
     * Checks storage on every call and adds a database queue row only if the part is not already
     * queued. It then either hands the part to downloadPart or, when the queue is paused, starts
     * the whole queue, which feeds this part along with the others. A partId of -1 is ignored.
     */
    private void startDownload(int partId) {

        if (partId != -1) {
            try {

                if (!initStorage()) {
                    return;
                }

                // queue new download
                if (!nuggetStore.isQueued(partId)) {
                    PartNugget part = nuggetStore.getPart(Integer.valueOf(partId));
                    nuggetStore.saveDownload(part.mediaId, Integer.valueOf(partId));
                    part.downloadState = DownloadState.PendingDownload;
                    ToastUtils.broadcastPartUpdate(this, part);
                }

                // start processing the download if the queue is running
                if (!queuePaused) {
                    downloadPart(Integer.valueOf(partId));
                } else {
                    startDownloadQueue();
                }
            } catch (Exception e) {
                ErrorLogger.log(1045, e);
                ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_start_download), e, 1045);
            }
        }
    }

    /**
     * Runs the checks a part must pass before it is enqueued. An id of -1 or an expired or invalid
     * title drops the part and moves on to the next one. A pending sync without Wi-Fi, or too
     * little free space, pauses the whole queue instead. Only when every check passes is the
     * folder prepared and the part handed to DownloadQueue with its title's download URL.
     */
    private void downloadPart(Integer partId) {

        Context context = getApplicationContext();

        if (partId.intValue() == -1) {
            resetDownload(partId.intValue(), false);
            processNextDownload(true);
            return;
        }

        try {
            PartNugget part = nuggetStore.getPart(partId);
            MediaNugget media = nuggetStore.getMedia(part.mediaId);
            String url = nuggetStore.getDownloadUrl(part.mediaId);

            if (media.isExpired() || !media.isValid(context)) {
                resetDownload(partId.intValue(), true);
                processNextDownload(true);
                return;
            }

            if (pendingSync && !AppSettings.isWifiConnected(context)) {
                resetDownloadQueue();
                return;
            }

            part.downloadState = DownloadState.PendingDownload;
            ToastUtils.broadcastPartUpdate(context, part);

            // Low space pauses the queue and shows the title's path in the message. The queue
            // stays paused until it is resumed.
            if (!MediaFiles.hasFreeSpace(media)) {
                resetDownloadQueue();
                String message = String.format("%s: %s", context.getResources().getString(R.string.error_not_enough_space), media.mediaPath);
                ErrorLogger.log(1063, new IOException());
                ToastUtils.showError(this, message, null, 1063);
                return;
            }

            MediaFiles.prepareFolder(media);
            downloadQueue.enqueue(media, part, url);
        } catch (Exception e) {
            ToastUtils.showError(this, context.getResources().getString(R.string.error_download_part), e, 1047);
        }
    }

    /**
     * Always takes the first queued id, so the database order decides the download order. With
     * stopIfEmpty true, an empty or paused queue lets the service stop if it is otherwise idle.
     */
    private void processNextDownload(boolean stopIfEmpty) {

        try {
            List<Integer> parts = nuggetStore.getPartIds();
            if (parts.size() > 0 && !queuePaused) {
                downloadPart(parts.get(0));
                return;
            }

            if (stopIfEmpty) {
                stopIfIdle();
            }
        } catch (Exception e) {
            ErrorLogger.log(1048, e);
            ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_download_part), e, 1048);
        }
    }

    /**
     * Queues every NotDownloaded part of the title, but only when auto download is on. Errors are
     * ignored.
     */
    private void downloadMissingParts(Context context, int mediaId) {

        try {
            List<PartNugget> parts = nuggetStore.getParts(mediaId);

            if (AppSettings.isAutoDownload(context)) {
                for (PartNugget part : parts) {
                    if (part.downloadState.equals(DownloadState.NotDownloaded)) {
                        startDownload(part.partId.intValue());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void queueDownload(int partId) {
        startDownload(partId);
    }

    public final void cancelDownload(int partId) {
        resetDownload(partId, true);
    }

    /**
     * Removes the queue row, cancels the part in the live queue, and deletes both the part file
     * and its .tmp partial file. The NotDownloaded state is set only on the in-memory part that is
     * broadcast; the part record is not saved here.
     */
    private void resetDownload(int partId, boolean notify) {

        try {
            nuggetStore.deleteDownload(Integer.valueOf(partId));
            downloadQueue.cancelPart(partId);

            PartNugget part = nuggetStore.getPart(Integer.valueOf(partId));
            if (part != null) {
                part.downloadState = DownloadState.NotDownloaded;

                if (part.fullPath != null && part.fullPath.length() > 0) {
                    File file = new File(part.fullPath);
                    if (file.exists()) {
                        file.delete();
                    }

                    File tempFile = new File(part.fullPath + ".tmp");
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                }

                if (notify) {
                    ToastUtils.broadcastPartUpdate(this, part);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(1039, e);
            ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_reset_download), e, 1039);
        }
    }

    public final void resetPartDownload(int partId) throws RemoteException {

        try {
            PartNugget part = nuggetStore.getPart(Integer.valueOf(partId));
            resetPart(part, true);
        } catch (Exception e) {
            ErrorLogger.log(1038, e);
            ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_reset_part), e, 1038);
        }
    }

    /**
     * When the player holds this part, it is stopped and cleared first; when currentMediaId
     * belongs to this title, it is reset. The files are then deleted and the part is saved with
     * zero bytes and an empty path. A part with a null path is skipped entirely, including the
     * notify broadcast.
     */
    private void resetPart(PartNugget part, boolean notify) {

        if (part != null && part.fullPath != null) {
            try {
                if (part.partId.intValue() == player.getCurrentPartId()) {
                    if (player != null) {
                        player.stop();
                    }
                    player.resetPosition();
                    player.clearState();
                    NotificationHelper.cancel(getApplicationContext(), notificationManager, NotificationHelper.PLAYER_ID);
                    ToastUtils.broadcastPlaybackStopped(getApplicationContext());
                }

                if (currentMediaId == part.mediaId.intValue()) {
                    currentMediaId = -1;
                }

                File file = new File(part.fullPath);
                if (file.exists()) {
                    file.delete();
                }

                File tempFile = new File(part.fullPath + ".tmp");
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                nuggetStore.deleteDownload(part.partId.intValue());
                part.downloadState = DownloadState.NotDownloaded;
                part.bytesDownloaded = 0;
                part.fullPath = "";
                nuggetStore.savePart(part);
            } catch (Exception e) {
                ErrorLogger.log(1038, e);
                ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_reset_part), e, 1038);
            }

            if (notify) {
                ToastUtils.broadcastPartUpdate(this, part);
            }
        }
    }

    /**
     * Recomputes the download state from the database and the file path. getPart and getParts call
     * it before returning a part.
     */
    private void refreshPartState(PartNugget part) {
        part.downloadState = nuggetStore.getDownloadStatus(part.partId, part.fullPath);
    }

    /**
     * Applies the history setting to each title and sends one library broadcast at the end instead
     * of one per title.
     */
    public final void removeAllMedia() {
        try {
            List<Integer> mediaIds = nuggetStore.getAllMediaIds();

            for (Integer mediaId : mediaIds) {

                boolean keepFiles = AppSettings.getHistoryCount(this).intValue() > 0;
                removeMedia(mediaId, keepFiles, false);
            }

            ToastUtils.broadcastLibraryChanged(getApplicationContext());
        } catch (Exception e) {
            ErrorLogger.log(1036, e);
            ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_remove_all_titles), e, 1036);
        }
    }

    /**
     * Stops the service only when nothing needs it: keepRunning is false, no activity is active,
     * no client is bound, nothing is playing, and the queue is either empty or paused. Any
     * exception skips the stop.
     */
    final void stopIfIdle() {
        try {
            if (!keepRunning && !activityActive && !bound && !isPlaying() && (getQueueSize() == 0 || queuePaused)) {
                stopSelf();
            }
        } catch (Exception e) {
        }
    }

    public final boolean isBusy() {
        return busy;
    }

    /**
     * Returns -1 when no player exists.
     */
    public final int getSleepTimerMinutes() {

        if (player != null) {
            return player.getSleepTimerMinutes();
        }

        return -1;
    }

    /**
     * Integer.MAX_VALUE as the part limit sums every part, giving the title's whole length in
     * seconds. Returns -1 on failure.
     */
    public final int getMediaDuration(int mediaId) {

        int duration = -1;

        try {
            duration = nuggetStore.sumPartLengths(mediaId, Integer.MAX_VALUE);
        } catch (Throwable t) {
            // eat this exception
        }

        return duration;
    }

    /**
     * Return rules depend on the title's format. AdobeEPUB loans go through LicenseValidator with
     * the early return URL from the rights. MP3, MP4 and OpenEPUB only need RightsHelper.canReturn
     * to agree. A successful return deletes the title, keeping its files when the history setting
     * is above 0. Other formats are left alone.
     */
    public final void returnMedia(int mediaId) {

        try {

            MediaNugget media = getMedia(mediaId);

            Analytics.trackReturn(context, media, this);

            Context context = getApplicationContext();
            ContentFormat format = nuggetStore.getContentFormat(Integer.valueOf(mediaId));

            switch (format) {
                case AdobeEPUB:
                    DeviceUtil.getDeviceXml(this, true);

                    if (accountInfo == null) {
                        accountInfo = ActivationStore.loadCredentials(this);
                    }

                    RightsNugget rights = nuggetStore.getRights(Integer.valueOf(mediaId));

                    if (LicenseValidator.returnLoan(context, accountInfo, rights.earlyReturnUrl)) {
                        deleteMedia(mediaId, AppSettings.getHistoryCount(context).intValue() > 0);
                    }
                    break;

                case MP3:
                case MP4:
                case OpenEPUB:
                    rights = nuggetStore.getRights(Integer.valueOf(mediaId));

                    if (RightsHelper.canReturn(rights)) {
                        deleteMedia(mediaId, AppSettings.getHistoryCount(context).intValue() > 0);
                    }
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            ErrorLogger.log(1088, e);
            ToastUtils.showError(context, context.getResources().getString(2131362052), e, 1088);
        }
    }

    /**
     * Saves the source first. Then, when a refresh is requested and the user is signed in with
     * sync on, a RefreshTask is queued for it. A new source also raises the LibraryAdded auth
     * event.
     */
    public final void saveSource(SourceNugget source, boolean showToast, boolean refresh) {

        if (source != null) {
            try {
                nuggetStore.saveSource(source);

                if (refresh && OmcApplication.getInstance().isSignedIn() && syncEnabled) {
                    syncSource(source);
                }

                if (showToast) {
                    ToastUtils.broadcastSourcesChanged(context);
                }

                if (source.isNew) {
                    ((OmcApplication) context.getApplicationContext()).onAuthEvent(AuthEvent.LibraryAdded);
                }
            } catch (Exception e) {
                ErrorLogger.log(1073, e);
                ToastUtils.showError(context, context.getResources().getString(R.string.error_save_library), e, 1073);
            }
        }
    }

    /**
     * Passes SYNC_WITH_DELAY as the action and the source as the payload. Does nothing when signed
     * out or when sync is off.
     */
    private void syncSource(SourceNugget source) {

        if (OmcApplication.getInstance().isSignedIn()) {
            if (syncEnabled) {
                new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        new Object[]{context, this, SYNC_WITH_DELAY, 99999113, source});
            }
        }
    }

    /**
     * Collapses sync requests into at most one pending SYNC_WITH_SERVER message. A clearing
     * request removes any waiting message and posts after 100 ms. A request without clear is
     * posted after 60 seconds, and only if no message is already waiting, so the first request's
     * action and media win. Signed-out callers get nothing, not even a finished broadcast.
     */
    public final void scheduleUpdate(MediaNugget media, int action, boolean clear) {

        if (OmcApplication.getInstance().isSignedIn()) {

            if (!syncEnabled) {
                // syncEnabled is false here, so this test comes down to action != 88734678:
                // that action alone still syncs when sync is off, and every other action is
                // reported as finished.
                if (syncEnabled || action != 88734678) {
                    try {
                        ToastUtils.broadcastSyncFinished(context, isPlaying());
                    } catch (Throwable t) {
                        // eat this exception
                    }
                    return;
                }
            }

            // Removing the waiting message first lets this request's action and media replace it.
            if (clear) {
                handler.removeMessages(SYNC_WITH_SERVER);
            }

            if (!handler.hasMessages(SYNC_WITH_SERVER)) {
                Message message = new Message();
                message.what = SYNC_WITH_SERVER;
                message.arg1 = action;
                message.arg2 = 0;

                if (media != null) {
                    message.obj = media;
                }

                handler.sendMessageDelayed(message, clear ? 100 : DELAYED_SYNC_TIME);
            }
        }
    }

    /**
     * Only ever shortens the expiration. A streaming title whose new date is earlier than its
     * current one gets that date written into its rights, with the rights hash recomputed from a
     * key derived from the odm id and the format. A later or equal date, or a parse failure,
     * leaves the title unchanged.
     */
    public final void updateStreamingExpiration(Media media, String expiration) {
        try {
            if (media != null && media.type == ContentType.VideoStreaming && expiration != null) {
                Date date = DateParser.parse(expiration);
                if (date.compareTo(media.expirationDate) < 0) {
                    String decoded = RightsHelper.hashKey(media.odmId);
                    RightsNugget rights = nuggetStore.getRights(media.mediaId);
                    rights.expirationDate = date;
                    rights.hash = RightsHelper.computeNuggetHash(decoded, rights, media.format);
                    media.rights = rights;
                    nuggetStore.saveMedia(media);
                    ToastUtils.broadcastLibraryChanged(context);
                    OmcWearableIntentService.notifyMediaChanged(context, media, null);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * An empty body becomes an empty JSON object, and a body that is not valid JSON drops the call
     * silently. The request runs on the thread pool, so this method returns before it finishes.
     */
    public final void callApi(String url, String body) {
        try {
            JSONObject object;
            if (body.length() > 0) {
                object = new JSONObject(body);
            } else {
                object = new JSONObject();
            }

            new ApiTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{context, this, url, object});
        } catch (Throwable t) {
        }
    }

    /**
     * On success, signed-in users who asked for sync get a server sync, listeners are told about
     * the account change, and a background sync thread starts. Only AdeptException is caught and
     * shown; other exceptions reach the caller.
     */
    public final void activateDevice(String userName, String password, boolean sync) {
        try {
            NonceGenerator.activate(context, userName, password, deviceId.toString(), null, false);

            if (OmcApplication.getInstance().isSignedIn() && sync) {
                syncWithServer();
            }

            ToastUtils.broadcastAccountChanged(context);
            startBackgroundTask();
        } catch (AdeptException ae) {
            ToastUtils.showError(context, ae.getMessage(), null, ae.errorCode);
        }
    }

    /**
     * A null or empty session id does nothing beyond the account broadcast, which the finally
     * block sends in every case.
     */
    public final void activateWithSession(String sessionId, boolean dispose) throws RemoteException {

        try {
            if (sessionId != null && sessionId.length() > 0) {

                NonceGenerator.activate(context, null, null, deviceId.toString(), sessionId, dispose);

                if (OmcApplication.getInstance().isSignedIn()) {
                    syncWithServer();
                }

                startBackgroundTask();
            }
        } catch (AdeptException ae) {
            ToastUtils.showError(context, ae.getMessage(), null, ae.errorCode);
        } finally {
            ToastUtils.broadcastAccountChanged(context);
        }
    }

    /**
     * The device is on the signed-in account's device list: it is activated for eBooks with a
     * session of the account, off the main thread (the account change broadcast follows).
     */
    public final void continueActivation() {
        // Any failure, including in fetching the token, is logged with code 1117.
        Thread thread = new Thread("activation") {
            @Override
            public void run() {
                try {
                    activateWithSession(new BookmarkApi(context, OmcService.this).fetchToken(), false);
                } catch (Throwable t) {
                    ErrorLogger.log(1117, t);
                }
            }
        };
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        thread.start();
    }

    /**
     * Loads credentials when needed, then calls BookmarkApi.activateDevice with them and the
     * client id. All failures are swallowed.
     */
    public final void syncWithServer() {
        try {
            if (accountInfo == null) {
                accountInfo = ActivationStore.loadCredentials(context);
            }

            BookmarkApi.activateDevice(context, this, accountInfo, deviceId.toString());
        } catch (Throwable t) {
        }
    }

    /**
     * When signed out, this still sends a finished broadcast, so listeners are not left waiting
     * for a refresh.
     */
    public final void refreshAll() throws RemoteException {
        if (OmcApplication.getInstance().isSignedIn()) {
            new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{context, this, 88734674, 99999111, null});
            return;
        }

        ToastUtils.broadcastSyncFinished(context, isPlaying());
    }

    /**
     * The media button receiver is registered only here, not in onCreate.
     */
    public final void registerMediaButtonReceiver() {
        IntentFilter filter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.MediaButtonEvent");
        registerReceiver(mediaButtonReceiver, filter);
    }

    /**
     * Loads a title from a URL into the database and media folder, then branches on its type.
     * Streaming video gets its expiration and parts synced and a completion notification; any
     * other type has its missing parts queued. Signed-in users with sync on then get an immediate
     * update and a refresh of the title's source. Each failure type maps to its own message and
     * code, and proxy requests show the server's own error for a ServerException.
     */
    public final void addMedia(String url, boolean proxy, String userAgent) throws RemoteException {
        if (initStorage()) {
            try {
                busy = true;

                Media media = MediaHashes.loadMedia(this, url, deviceId, nuggetStore, mediaFolder, bannerDirectory, userAgent);

                if (media.type.equals(ContentType.VideoStreaming)) {
                    // Corrects the stored rights when the loaded expiration differs from the
                    // rights expiration. updateStreamingExpiration applies the change only if the
                    // new date is earlier.
                    if (media.expirationDate != null && media.rights.expirationDate != null && !media.expirationDate.equals(media.rights.expirationDate)) {
                        updateStreamingExpiration(media, DateParser.format(media.expirationDate));
                    }

                    for (PartNugget part : getParts(media.mediaId.intValue())) {
                        MediaFiles.syncStreamingPart(part, nuggetStore);
                    }

                    NotificationHelper.showDownloadComplete(getApplicationContext(), media.mediaId.intValue(), media.title, null, media.type);
                } else {
                    // resume download operations
                    downloadMissingParts(getApplicationContext(), media.mediaId.intValue());
                }

                OmcWearableIntentService.notifyMediaChanged(getApplicationContext(), nuggetStore.getMedia(media.mediaId), null);

                if (OmcApplication.getInstance().isSignedIn() && syncEnabled) {
                    try {
                        scheduleUpdate(null, 88734674, true);
                        syncSource(media.source);
                    } catch (Throwable t) {

                    }
                }

                ToastUtils.broadcastLibraryChanged(this);
                ToastUtils.broadcastPlayerState(this, -1, -1, -1.0F, Boolean.valueOf(isPlaying()));
                MediaFiles.cleanTempFiles(getApplicationContext());
                Analytics.trackDownload(this, media.type, media.format, this);
            } catch (ServerException ce) {
                if (proxy) {
                    ToastUtils.showServerError(this, ce);
                } else {
                    ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_download_title),
                            new Exception(ce.reason),
                            1056);
                }
            } catch (AuthException ae) {
                ErrorLogger.log(1056, ae);

                String error;
                if (proxy) {
                    error = getApplicationContext().getResources().getString(R.string.error_add_title);
                } else {
                    error = getApplicationContext().getResources().getString(R.string.error_download_title) + " " + getApplicationContext().getResources().getString(R.string.error_sign_in_again);
                }
                ToastUtils.showError(this, error, ae, 1056);
            } catch (NetworkException ne) {
                ErrorLogger.log(1057, ne);

                String error = getApplicationContext().getResources().getString(R.string.error_server_unreachable);
                ToastUtils.showError(this, error, ne, 1057);
            } catch (UnknownHostException uh) {
                ErrorLogger.log(1058, uh);

                // Uses the cached connected flag to tell a missing connection apart from an
                // unreachable server.
                if (!connected) {
                    String message = getApplicationContext().getResources().getString(R.string.no_internet_connection);
                    ToastUtils.showError(this, message, null, 1058);
                } else {
                    ToastUtils.showError(this, getApplicationContext().getResources().getString(R.string.error_server_unreachable),
                            uh,
                            1058);
                }
            } catch (UnsupportedFormatException ue) {
                ErrorLogger.log(1059, ue);
                ToastUtils.showMessage(this, ue.getMessage(), Boolean.valueOf(true));
            } catch (Exception e) {
                ErrorLogger.log(1033, e);
                ToastUtils.showError(this,
                        getApplicationContext().getResources().getString(R.string.error_add_title),
                        e, 1033);
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Turns an ACSM fulfillment document into a title. It needs a stored user token, loads
     * credentials, and uses the client id when no device token is stored. When the parsed media
     * has a source title, the book is processed if the titles match, or if they differ and no
     * cover URL is known. Cover download, queueing of missing parts and sync follow. Without a
     * user token, only a message is shown.
     */
    public final void fulfillAcsm(String acsmXml, boolean proxy) throws RemoteException {

        String acsmLog = "";

        busy = true;
        try {
            if (initStorage()) {
                Context context = getApplicationContext();

                String acsm = LicenseDates.prepareAcsm(context, acsmXml);
                acsmLog = acsm;

                final String deviceXml = DeviceUtil.getDeviceXml(this, true);
                final String userToken = AppSettings.getAdobeUuid(context);
                String deviceToken = AppSettings.getAdobeDevice(context);

                if (userToken != null && userToken.length() != 0) {

                    if (accountInfo == null) {
                        accountInfo = ActivationStore.loadCredentials(this);
                    }

                    if (deviceToken == null) {
                        deviceToken = deviceId.toString();
                    }

                    Media media = AcsmHelper.parseAcsmMedia(context, deviceXml, deviceToken, accountInfo, acsm, nuggetStore, mediaFolder, bannerDirectory);

                    if (media.sourceTitle != null) {
                        if (!media.title.equals(media.sourceTitle)) {
                            if (media.coverUrl == null) {
                                EpubHelper.processAdobeEpub(context, nuggetStore, mediaFolder, media.parts.get(0).fullPath, media, accountInfo);
                            }
                        } else {
                            EpubHelper.processAdobeEpub(context, nuggetStore, mediaFolder, media.parts.get(0).fullPath, media, accountInfo);
                        }

                        MediaFiles.downloadFile(media.coverUrl, media.mediaPath + media.imageFileName, false);
                        MediaFiles.downloadFile(media.thumbnailUrl, media.mediaPath + media.thumbnailFileName, true);

                        OmcWearableIntentService.notifyMediaChanged(getApplicationContext(), nuggetStore.getMedia(media.mediaId), null);

                        // resume download operations
                        downloadMissingParts(context, media.mediaId.intValue());

                        if (OmcApplication.getInstance().isSignedIn() && syncEnabled) {
                            try {
                                scheduleUpdate(null, 88734674, true);
                                syncSource(media.source);
                            } catch (Throwable t) {

                            }
                        }

                        ToastUtils.broadcastLibraryChanged(this);
                        ToastUtils.broadcastPlayerState(this, -1, -1, -1.0F, Boolean.valueOf(isPlaying()));
                        MediaFiles.cleanTempFiles(context);
                        Analytics.trackDownload(this, media.type, media.format, this);
                    }

                } else {
                    ToastUtils.showMessage(context, context.getString(2131362085), Boolean.valueOf(true));
                }
            }
        } catch (ServerException ce) {
            if (proxy) {
                ToastUtils.showServerError(getApplicationContext(), ce);
            } else {
                ErrorLogger.log(1069, ce);
                String message = getApplicationContext().getString(2131362085);
                ToastUtils.showError(getApplicationContext(), message, new Exception(ce.reason), 1069);
            }
        } catch (UnsupportedFormatException ue) {

            ErrorLogger.log(1059, ue);
            ToastUtils.showMessage(this, ue.getMessage(), Boolean.valueOf(true));
        } catch (IllegalArgumentException ie) {

            ErrorLogger.log(1069, ie);
            // The prepared ACSM text is logged as well, which is why acsmLog is declared outside
            // the try.
            ErrorLogger.log(acsmLog);
            String message = getApplicationContext().getString(2131362085);
            ToastUtils.showError(getApplicationContext(), message, ie, 1069);
        } catch (AdeptException ae) {
            ErrorLogger.log(ae.errorCode, ae);
            String message = "";
            ToastUtils.showError(getApplicationContext(), message, ae, 1069);
        } catch (Exception e) {
            ErrorLogger.log(1069, e);
            String message = getApplicationContext().getString(2131362085);
            ToastUtils.showError(getApplicationContext(), message, e, 1069);
        } finally {
            busy = false;
        }
    }

    /**
     * Does nothing for a null or empty URL or when storage is unavailable, and busy is not set in
     * that case. A successful import shows a completion notification only when that setting is on.
     */
    public final void importEpub(String url, boolean proxy) throws RemoteException {

        if (url != null && url.length() > 0 && initStorage()) {

            busy = true;
            try {
                Media media = EpubHelper.importEpub(getApplicationContext(), nuggetStore, mediaFolder, url, null, null);

                if (media != null) {

                    OmcWearableIntentService.notifyMediaChanged(getApplicationContext(), nuggetStore.getMedia(media.mediaId), null);

                    if (OmcApplication.getInstance().isSignedIn() && syncEnabled) {
                        try {
                            scheduleUpdate(null, 88734674, true);
                            syncSource(media.source);
                        } catch (Throwable t) {

                        }
                    }

                    ToastUtils.broadcastLibraryChanged(this);
                    ToastUtils.broadcastPlayerState(this, -1, -1, -1.0F, Boolean.valueOf(isPlaying()));

                    if (AppSettings.getNotifyDownloadComplete(this)) {
                        NotificationHelper.showDownloadComplete(getApplicationContext(), media.mediaId.intValue(), media.title, null, media.type);
                    }

                    MediaFiles.cleanTempFiles(getApplicationContext());

                    // register epubImport state
                    Analytics.trackDownload(this, ContentType.eBook, ContentFormat.OpenEPUB, this);
                }
            } catch (ServerException ce) {
                if (proxy) {
                    ToastUtils.showServerError(getApplicationContext(), ce);
                } else {
                    String message = getApplicationContext().getString(R.string.error_import_epub);
                    ToastUtils.showError(getApplicationContext(), message, new Exception(ce.reason), 1068);
                }
            } catch (Exception e) {
                ErrorLogger.log(1068, e);
                String message = getApplicationContext().getString(R.string.error_import_epub);
                ToastUtils.showError(getApplicationContext(), message, e, 1068);
            } finally {
                busy = false;
            }
        }
    }

    /**
     * Integer boost factor; returns 1 when there is no player or reading fails.
     */
    public final int getVolumeBoost() {

        int boost = 1;

        try {
            if (player != null) {
                boost = player.getVolumeBoost();
            }
        } catch (Throwable t) {
            return 1;
        }

        return boost;
    }

    /**
     * Replaces the stored shelf. All items are cleared first, then each item is saved in its own
     * try, so one bad item does not stop the rest. A null list fails after the clear, which leaves
     * the shelf empty.
     */
    public final void saveBookshelf(List<BookshelfNugget> items) {

        // replace the stored bookshelf items
        nuggetStore.clearBookshelf();

        for (BookshelfNugget item : items) {
            try {
                nuggetStore.saveBookshelf(item);
            } catch (Throwable t) {

            }
        }

        ToastUtils.broadcastSourcesChanged(context);
        ToastUtils.broadcastLibraryChanged(context);
    }

    public final List<BookshelfNugget> getBookshelf() {
        return nuggetStore.getBookshelf();
    }

    /**
     * Returns false on failure, the same answer as for a source that is not displayed.
     */
    public final boolean hasSource(String url) {

        try {
            return nuggetStore.isDisplayed(url);
        } catch (Exception e) {
            return false;
        }
    }

    public final SourceNugget getSource(String url) {

        try {
            return nuggetStore.getSourceByName(url);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Logs a failure with code 1114 but shows no toast, then returns null.
     */
    public final SourceNugget getDefaultSource() {

        try {
            return nuggetStore.getLibrarySource();
        } catch (Exception e) {
            ErrorLogger.log(1114, e);
        }

        return null;
    }

    public final List<SourceNugget> getSources(boolean all) {
        try {
            return nuggetStore.listSources(all);
        } catch (Exception e) {
            ErrorLogger.log(1072, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_libraries), e, 1072);
            return null;
        }
    }

    /**
     * The store's second argument is the inverse of deleted, so deleted true passes false.
     */
    public final void setBookmarkDeleted(int bookmarkId, boolean deleted) {
        nuggetStore.deleteBookmark(Integer.valueOf(bookmarkId), !deleted);

        ToastUtils.broadcastBookmarksChanged(context);
    }

    /**
     * Purges old media against the current history count, then broadcasts a storage change.
     */
    public final void applyRetention() {
        nuggetStore.purgeOldMedia(AppSettings.getHistoryCount(context).intValue());

        ToastUtils.broadcastStorageChanged(context);
    }

    /**
     * Id of the title that owns the part loaded in the player. Returns -1 when nothing is loaded
     * or the lookup fails.
     */
    public final int getCurrentPartMediaId() {
        int mediaId = -1;

        try {
            if (nuggetStore != null && player != null) {
                if (player.getCurrentPartId() >= 0) {
                    mediaId = nuggetStore.getMediaIdForPart(Integer.valueOf(player.getCurrentPartId()));
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(1121, e);
            e.printStackTrace();
            return -1;
        }

        return mediaId;
    }

    /**
     * Returns -1 when counting fails, which keeps it apart from a real zero.
     */
    public final int getMediaCount() {
        int count = -1;

        try {
            count = nuggetStore.getMediaCount();
        } catch (Throwable t) {

        }

        return count;
    }

    /**
     * Milliseconds left on the sleep timer: the minutes times 60000, minus the time since the
     * timer started. A 30 minute timer started 10 minutes ago gives 1800000 - 600000 = 1200000.
     * Returns 0 when no timer has started, and the result goes negative once the time has passed.
     */
    public final int getSleepTimeRemaining() {
        int duration = 0;

        if (player != null && player.getSleepTimerStart() > 0L) {
            duration = (int) (player.getSleepTimerMinutes() * 60000 - (new Date().getTime() - player.getSleepTimerStart()));
        }

        return duration;
    }

    public final int getBookmarkCount() {
        int count = -1;

        try {
            count = nuggetStore.getBookmarkCount();
        } catch (Throwable t) {

        }

        return count;
    }

    public final int getSourceCount() {
        int count = -1;

        try {
            count = nuggetStore.getSourceCount();
        } catch (Throwable t) {

        }

        return count;
    }

    public final void playPart(int mediaId, boolean start) {
        if (player != null) {
            player.play(mediaId, start);
        }
    }

    /**
     * type must name a BookmarkType constant; valueOf throws for any other string before the try
     * is reached. The bookmark records the player's part and position, and a toast confirms it
     * with the part name and time, so a position of 125000 ms shows +02:05.
     */
    public final void addBookmark(String type) {

        BookmarkType bookmarkType = BookmarkType.valueOf(type);

        Context context = getApplicationContext();

        if (player != null) {
            if (player.getCurrentPartId() >= 0) {

                try {

                    PartNugget part = nuggetStore.getPart(Integer.valueOf(player.getCurrentPartId()));

                    BookmarkNugget mark = new BookmarkNugget();
                    mark.type = bookmarkType;
                    mark.mediaId = part.mediaId;
                    mark.partId = part.partId;
                    mark.partNumber = part.number;
                    mark.position = player.getCurrentPosition();
                    mark.name = part.name;

                    nuggetStore.saveBookmark(mark);
                    String message = context.getResources().getText(R.string.bookmark_added_at).toString();
                    ToastUtils.showMessage(context, String.format("%s %s +%s", message, mark.name,
                                    DateUtils.formatElapsedTime((long) (mark.position / 1000.0f))),
                            Boolean.valueOf(false));

                    ToastUtils.broadcastBookmarkAdded(getApplicationContext());
                } catch (Exception e) {
                    ErrorLogger.log(1035, e);
                    ToastUtils.showError(context, getApplicationContext().getResources().getString(R.string.error_add_bookmark),
                            e, 1035);
                }
            }
        }
    }

    /**
     * Non-User bookmarks are kept one per title and type: a new one (negative id) takes the id of
     * an existing bookmark of that type, so saving overwrites that bookmark. isSynced is stored as
     * the opposite of sync, which marks the bookmark for upload. The sync is scheduled without
     * clearing, so saves made within a minute share one request.
     */
    public final void saveBookmark(BookmarkNugget mark, boolean sync, boolean notify) {

        try {
            if (mark.bookmarkId.intValue() < 0 && !mark.type.equals(BookmarkType.User)) {
                BookmarkNugget existing = nuggetStore.getBookmark(mark.mediaId, mark.type);
                if (existing != null) {
                    mark.bookmarkId = existing.bookmarkId;
                    mark.createdDate = new Date();
                }
            }

            mark.isSynced = !sync;
            nuggetStore.saveBookmark(mark);

            // Progress is sent to the wearable only when the SDK is above 17.
            if (Build.VERSION.SDK_INT > 17) {
                float progress = getProgress(mark);
                OmcWearableIntentService.notifyProgress(context, mark.mediaId.intValue(), mark.contentType, progress);
            }

            if (sync) {
                scheduleUpdate(null, SYNC_WITH_DELAY, false);
            }

            if (notify) {
                ToastUtils.broadcastBookmarksChanged(context);
            }
        } catch (Exception e) {
            ErrorLogger.log(1030, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_save_bookmark), e, 1030);
        }
    }

    public final BookmarkNugget findBookmark(String id) {
        try {
            return nuggetStore.getBookmarkByOneId(id);
        } catch (Exception e) {
            ErrorLogger.log(1007, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_bookmark), e, 1007);
            return null;
        }
    }

    public final BookmarkNugget getBookmark(int bookmarkId) {
        try {
            return nuggetStore.getBookmark(Integer.valueOf(bookmarkId));
        } catch (Exception e) {
            ErrorLogger.log(1007, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_bookmark), e, 1007);
            return null;
        }
    }

    /**
     * Sum of stored part lengths up to partNumber, in seconds; getMediaPosition passes number - 1
     * to leave out the current part. Returns 0 on failure.
     */
    public final int getElapsedSeconds(int mediaId, int partNumber) throws RemoteException {
        try {
            return nuggetStore.sumPartLengths(Integer.valueOf(mediaId), Integer.valueOf(partNumber));
        } catch (Exception e) {
            ErrorLogger.log(1014, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_elapsed_time), e, 1014);
            return 0;
        }
    }

    /**
     * modern picks the modern player, and only on API 16 or later; the old player is stopped if it
     * is playing, and released.
     */
    public final void switchPlayer(boolean modern) {

        // The chosen player type is saved to settings, so onCreate builds the same player at the
        // next start.
        boolean modernPlayer = modern && Build.VERSION.SDK_INT > 15;
        if (player.isPlaying()) {
            player.stop();
        }
        player.release();

        if (modernPlayer) {
            player = new ModernPlayer(this, notificationManager, nuggetStore);
        } else {
            player = new LegacyPlayer(this, notificationManager, nuggetStore);
        }

        AppSettings.setVariablePlayer(context, Boolean.valueOf(modernPlayer));
    }

    /**
     * Updates both the field used during this run and the stored setting that onCreate reads at
     * the next start.
     */
    public final void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
        AppSettings.setAutoSync(context, enabled);
    }

    /**
     * Number of queued part rows in the database; returns 0 on failure, after showing an error.
     */
    public final int getQueueSize() {
        int total = 0;

        try {
            List<Integer> partIds = nuggetStore.getPartIds();
            total = partIds.size();
        } catch (Exception e) {
            ErrorLogger.log(1001, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_queue_size), e, 1001);
        }

        return total;
    }

    /**
     * Reads from whichever DownloadQueue instance is current.
     */
    public final int getCurrentDownloadId() {
        return downloadQueue.getCurrentDownloadId();
    }

    /**
     * Uses the furthest bookmark, falling back to the last one. Returns 0 when neither exists or
     * reading fails.
     */
    public final float getMediaProgress(int mediaId) {

        float progress = 0;

        try {
            BookmarkNugget mark = nuggetStore.getFurthestBookmark(Integer.valueOf(mediaId));

            if (mark == null) {
                mark = nuggetStore.getLastBookmark(Integer.valueOf(mediaId));
            }

            if (mark != null) {
                progress = getProgress(mark);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return progress;
    }

    /**
     * Returns the queue's current download id. When that is -1, it returns the media id of the
     * first queued part instead. Returns -1 when the queue cannot be read.
     */
    public final int getActiveDownloadMediaId() {
        int downloadId;

        try {
            downloadId = downloadQueue.getCurrentDownloadId();
        } catch (Exception e) {
            return -1;
        }

        if (downloadId == -1) {
            try {
                List<Integer> partIds = nuggetStore.getPartIds();
                if (partIds.size() > 0) {
                    downloadId = nuggetStore.getMediaIdForPart(partIds.get(0));
                }
            } catch (Exception e) {

            }
        }

        return downloadId;
    }

    public final boolean isQueued(int partId) throws RemoteException {

        boolean queued = false;

        try {
            queued = nuggetStore.isQueued(partId);
        } catch (Exception e) {
            ErrorLogger.log(1003, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_check_queue), e, 1003);
        }

        return queued;
    }

    public final RightsNugget getRights(int mediaId) throws RemoteException {

        RightsNugget rights = null;

        try {
            rights = nuggetStore.getRights(Integer.valueOf(mediaId));
        } catch (Exception e) {
            ErrorLogger.log(1032, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_rights), e, 1032);
        }

        return rights;
    }

    /**
     * Returns null when there is no next part or the lookup fails.
     */
    public final PartNugget getNextPart(int partId) {

        PartNugget part = null;

        try {
            part = nuggetStore.getPart(partId, true);
        } catch (Exception e) {
        }

        return part;
    }

    /**
     * Returns a percentage from 0 to 100, worked out per content type. Audiobooks sum all part
     * lengths and count earlier parts in full plus the mark's position within its own part: parts
     * of 100, 200 and 300 seconds with a mark at 50000 ms in part 2 give (100 + 50) / 600 * 100 =
     * 25. Video divides the position by its part's length. eBooks ask EpubHelper, opening the file
     * only when the cached book belongs to another title. Failures leave the result at 0.
     */
    public final float getProgress(BookmarkNugget mark) {
        float progress = 0;

        if (mark != null) {

            List<PartNugget> parts;
            float partDuration = 0;
            float markerDuration = 0;

            try {
                // The reader's and the video's marks come without one: the title's type is theirs.
                if (mark.contentType == null) mark.contentType = nuggetStore.getContentType(mark.mediaId);

                switch (mark.contentType) {
                    case Audiobook:

                        parts = nuggetStore.getParts(mark.mediaId);
                        for (int index = 0; index < parts.size(); index++) {
                            int duration = parts.get(index).length;

                            partDuration += duration;

                            // Part numbers start at 1, so index partNumber - 1 is the mark's own
                            // part.
                            if (index < mark.partNumber.intValue() - 1) {
                                markerDuration += duration;
                            } else if (index == mark.partNumber.intValue() - 1) {
                                markerDuration += mark.position / 1000.0F;
                            }
                        }

                        // If every length is 0, this is float 0 / 0, which gives NaN rather than
                        // 0.
                        progress = markerDuration / partDuration * 100;
                        break;
                    case VideoStreaming:

                        PartNugget part = getPart(mark.partId.intValue());

                        markerDuration = mark.position / 1000.0F;
                        partDuration = part.length.intValue();

                        progress = markerDuration / partDuration * 100;
                        break;

                    case eBook:
                        List<PartNugget> eBookParts = getParts(mark.mediaId.intValue());
                        PartNugget eBookPart = eBookParts.get(0);
                        if (eBookPart.downloadState.equals(DownloadState.Downloaded)) {
                            EpubBook eBook = null;
                            if (epubBook != null && epubBook.mediaId == mark.mediaId.intValue()) {
                                eBook = epubBook;
                            } else {
                                eBook = new EpubBook(context, new File(eBookPart.fullPath));
                                eBook.open(context);
                            }
                            progress = EpubHelper.getProgress(eBook, mark);
                            // Only a book opened here is closed; the cached book stays open for
                            // the reader.
                            if (eBook != epubBook) eBook.close();
                        }
                        break;

                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return progress;
    }

    /**
     * If the part is not found, refreshPartState throws, so the error is shown and null is
     * returned.
     */
    public final PartNugget getPart(int partId) throws RemoteException {

        PartNugget part = null;

        try {
            part = nuggetStore.getPart(Integer.valueOf(partId));
            refreshPartState(part);
        } catch (Exception e) {
            ErrorLogger.log(1019, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_part), e, 1019);
            return null;
        }

        return part;
    }

    /**
     * Each part's download state is refreshed before the list is returned. Returns null on
     * failure.
     */
    public final List<PartNugget> getParts(int mediaId) {
        try {
            List<PartNugget> parts = nuggetStore.getParts(mediaId);
            for (PartNugget part : parts) {
                refreshPartState(part);
            }
            return parts;
        } catch (Exception e) {
            ErrorLogger.log(1021, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_parts), e, 1021);
            return null;
        }
    }

    /**
     * When no banner path is stored, one is built from bannerDirectory. The built value is not
     * saved back to the store.
     */
    public final SourceNugget getSourceById(int sourceId) {

        SourceNugget source = null;

        try {

            source = nuggetStore.getSourceById(sourceId);

            if (source.bannerPath == null || source.bannerPath.length() == 0) {
                source.bannerPath = MediaHashes.buildSourcePath(source, bannerDirectory);
            }
        } catch (Exception e) {
            ErrorLogger.log(1021, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_library), e, 1021);
            return null;
        }

        return source;
    }

    /**
     * Returns null after a failure, not an empty list.
     */
    public final List<BookmarkNugget> getBookmarks(int mediaId, boolean unsyncedOnly) throws RemoteException {

        List<BookmarkNugget> marks = null;

        try {
            marks = nuggetStore.getBookmarksByState(Integer.valueOf(mediaId), unsyncedOnly);
        } catch (Exception e) {
            ErrorLogger.log(1008, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_title_bookmarks), e, 1008);
        }

        return marks;
    }

    public final BookmarkNugget getCloudBookmark(int mediaId) {
        try {
            return nuggetStore.getBookmark(Integer.valueOf(mediaId), BookmarkType.CloudLast);
        } catch (Exception e) {
            ErrorLogger.log(1116, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_bookmark), e, 1116);
            return null;
        }
    }

    /**
     * Same CloudLast lookup as getCloudBookmark, but returns null on failure without logging or a
     * toast.
     */
    public final BookmarkNugget getCloudLastBookmark(int mediaId) {
        try {
            return nuggetStore.getBookmark(Integer.valueOf(mediaId), BookmarkType.CloudLast);
        } catch (Exception e) {
            return null;
        }
    }

    public final BookmarkNugget getLastBookmark(int mediaId) {
        try {
            return nuggetStore.getLastBookmark(Integer.valueOf(mediaId));
        } catch (Exception e) {
            ErrorLogger.log(1007, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_bookmark), e, 1007);
            return null;
        }
    }

    public final List<BookmarkNugget> getAllBookmarks() {
        try {
            return nuggetStore.getSyncedBookmarks();
        } catch (Exception e) {
            ErrorLogger.log(1005, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_all_bookmarks), e, 1005);
            return null;
        }
    }

    /**
     * Builds chapter marks from the parts the first time they are requested and reads them back,
     * so later calls find them already stored.
     */
    public final List<BookmarkNugget> getChapters(int mediaId) {
        try {
            List<BookmarkNugget> chapters = nuggetStore.getMediaBookmarks(Integer.valueOf(mediaId));
            if (chapters.size() == 0) {
                // build the chapter marks from the parts
                MediaFiles.createChapters(mediaId, nuggetStore.getParts(Integer.valueOf(mediaId)), nuggetStore);
                chapters = nuggetStore.getMediaBookmarks(Integer.valueOf(mediaId));
            }
            return chapters;
        } catch (Exception e) {
            ErrorLogger.log(1017, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_chapters), e, 1017);
            return null;
        }
    }

    public final List<BookmarkNugget> getMarkerBookmarks(int partId) {
        try {
            return nuggetStore.getMarkerBookmarks(Integer.valueOf(partId));
        } catch (Exception e) {
            ErrorLogger.log(1018, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_chapters), e, 1018);
            return null;
        }
    }

    /**
     * Returns null when no credentials can be loaded, because reading user from null throws into
     * the catch.
     */
    public final String getAccountId() {
        try {
            Context context = this.context;
            if (accountInfo == null) {
                accountInfo = ActivationStore.loadCredentials(context);
            }
            return accountInfo.user;
        } catch (Throwable t) {
            return null;
        }
    }

    public final MediaNugget getMedia(int mediaId) {
        try {
            return nuggetStore.getMedia(Integer.valueOf(mediaId));
        } catch (Exception e) {
            ErrorLogger.log(1011, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_title), e, 1011);
            return null;
        }
    }

    /**
     * type must be a ContentType constant name; any other string is caught and reported.
     */
    public final MediaNugget getLatestMedia(String type) {
        try {
            return nuggetStore.findMediaByType(context, ContentType.valueOf(type));
        } catch (Exception e) {
            ErrorLogger.log(1038, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_current_title), e, 1038);
            return null;
        }
    }

    /**
     * When all is true, the query is ignored and recent media is returned. A failure returns an
     * empty list rather than null.
     */
    public final List<MediaNugget> searchMedia(String query, boolean all) {
        try {
            if (!all) {
                return nuggetStore.listMediaSorted(query, false);
            }
            return nuggetStore.getRecentMedia();
        } catch (Exception e) {
            ErrorLogger.log(1006, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_search_titles), e, 1006);
            return new ArrayList<>();
        }
    }

    /**
     * An empty query with the flag set to true lists every title, sorted.
     */
    public final List<MediaNugget> getAllTitles() {
        try {
            return nuggetStore.listMediaSorted("", true);
        } catch (Exception e) {
            ErrorLogger.log(1015, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_all_titles), e, 1015);
            return null;
        }
    }

    public final List<MediaNugget> findMedia(String query) {
        try {
            return nuggetStore.searchMediaByTitle(query);
        } catch (Exception e) {
            ErrorLogger.log(1136, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_title), e, 1136);
            return null;
        }
    }

    public final List<MediaNugget> getMediaByType(String type) {
        try {
            return nuggetStore.listMediaByType(ContentType.valueOf(type));
        } catch (Exception e) {
            ErrorLogger.log(1137, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_title), e, 1137);
            return null;
        }
    }

    public final String getTitle(int mediaId) {
        try {
            return nuggetStore.getTitle(Integer.valueOf(mediaId));
        } catch (Exception e) {
            ErrorLogger.log(1012, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_read_title_name), e, 1012);
            return null;
        }
    }

    public final String getDescription(int mediaId) {
        try {
            return nuggetStore.getDescription(Integer.valueOf(mediaId));
        } catch (Exception e) {
            ErrorLogger.log(1013, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_description), e, 1013);
            return null;
        }
    }

    /**
     * Stores value as the title's last sync time; errors are logged with code 5024.
     */
    public final void saveMediaData(int mediaId, String value) {
        try {
            nuggetStore.updateLastSyncTime(Integer.valueOf(mediaId), value);
        } catch (Throwable t) {
            ErrorLogger.log(5024, t);
        }
    }

    /**
     * Scans using the folders set by the last initStorage call.
     */
    public final void scanFolder() {
        try {
            FileUtil.scanFolder(context, mediaFolder, bannerDirectory, deviceId, nuggetStore);
        } catch (Throwable t) {
            ErrorLogger.log(1099, t);
        }
    }

    /**
     * Negative positions are clamped to 0 before the player seeks. Errors are ignored.
     */
    public final void seekTo(int position) throws RemoteException {

        try {
            if (player != null) {
                if (position <= 0) {
                    position = 0;
                }

                player.seekTo(position);
            }
        } catch (Throwable t) {
            // eat the exception
        }
    }

    public final int getDaysToKeep() {

        int daysToKeep = -1;

        try {
            daysToKeep = nuggetStore.getDeletedMediaCount();
        } catch (Exception e) {
            ErrorLogger.log(1016, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_days_to_keep), e, 1016);
        }

        return daysToKeep;
    }

    /**
     * True when the store holds at least one media id.
     */
    public final boolean hasContent() {

        boolean hasContent = false;

        try {
            List<Integer> media = nuggetStore.getAllMediaIds();
            hasContent = media.size() > 0;
        } catch (Exception e) {
            ErrorLogger.log(1010, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_check_bookshelf), e, 1010);
        }

        return hasContent;
    }

    /**
     * Reuses the cached book when it belongs to this media id; otherwise it closes the cached book
     * and opens the requested one. The new book stays cached for the spine and resource calls.
     */
    public final List<NavPoint> getNavPoints(int mediaId) {

        List<NavPoint> nav = null;

        try {
            if (epubBook == null || epubBook.mediaId != mediaId) {
                if (epubBook != null) {
                    epubBook.close();
                }

                epubBook = EpubHelper.openBook(context, mediaId, nuggetStore, accountInfo);
            }

            if (epubBook != null) {
                nav = epubBook.navPoints;
            }

        } catch (Exception e) {
            ErrorLogger.log(3004, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_table_of_contents), e, 3004);
            return null;
        }

        return nav;
    }

    /**
     * Finds the reference's resource by id, falling back to its src, and returns its position in
     * the spine. For a spine of a, b, c and a resource with id c, the result is 2. A missing
     * reference, an unknown resource or a resource not in the spine gives 0, the same as the first
     * entry.
     */
    public final int getSpineIndex(int mediaId, NavPoint referenceLocation) {

        int index = 0;

        try {
            if (epubBook == null || epubBook.mediaId != mediaId) {
                if (epubBook != null) {
                    epubBook.close();
                }

                epubBook = EpubHelper.openBook(context, mediaId, nuggetStore, accountInfo);
            }

            if (epubBook != null && referenceLocation != null) {

                EpubResource resource = null;


                if (referenceLocation.id != null) {
                    resource = epubBook.getResourceById(referenceLocation.id);
                }
                if (resource == null) {
                    resource = epubBook.getResource(referenceLocation.src);
                }
                if (resource != null && resource.id != null) {
                    for (int i = 0; i < epubBook.spine.size(); i++) {

                        if (resource.id.equals(epubBook.spine.get(i))) {
                            index = i;
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            ErrorLogger.log(3005, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_find_position), null, 3005);
        }


        return index;

    }

    /**
     * Returns -1 on failure, including when no book could be opened.
     */
    public final int getSpineCount(int mediaId) {
        int size = -1;

        try {
            if (epubBook == null || epubBook.mediaId != mediaId) {
                if (epubBook != null) {
                    epubBook.close();
                }

                epubBook = EpubHelper.openBook(context, mediaId, nuggetStore, accountInfo);
            }

            List<String> spine = epubBook.spine;
            size = spine.size();

        } catch (Exception e) {
            ErrorLogger.log(3006, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_count_sections), e, 3006);
        }

        return size;
    }

    /**
     * Reads from the cached book without checking which title it belongs to, so the right book
     * must already be open. Returns an empty string on failure.
     */
    public final String getSpineContent(int position) {

        String xml = "";

        try {

            xml = EpubHelper.getSpineContent(context, epubBook, position);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * A ZipException means the book file is damaged and gets its own message naming the media. Any
     * other failure shows a generic page error. Both cases return null.
     */
    public final EpubContentItem getContentItem(int mediaId, NavPoint location, int part) {

        EpubContentItem item = null;

        try {
            item = loadContentItem(mediaId, null, location, part);
        } catch (ZipException ze) {
            ErrorLogger.log(3016, ze);
            ToastUtils.showCorruptBookError(context, context.getResources().getString(R.string.error_damaged_book), ze, mediaId);
        } catch (Exception e) {
            ErrorLogger.log(3001, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_open_page), e, 3001);
        }

        return item;
    }

    public final EpubContentItem getContentItemForBookmark(BookmarkNugget bookmark) {

        EpubContentItem item = null;

        try {
            item = loadContentItem(bookmark.mediaId.intValue(), bookmark, null, -1);
        } catch (ZipException ze) {
            ErrorLogger.log(3016, ze);
            ToastUtils.showCorruptBookError(context, context.getResources().getString(R.string.error_damaged_book), ze, bookmark.mediaId.intValue());
        } catch (Exception e) {
            ErrorLogger.log(3001, e);
            ToastUtils.showError(context, context.getResources().getString(R.string.error_open_page), e, 3001);
        }

        return item;
    }

    /**
     * Opening a book stops audio playback first. It then makes the title current, notifying the
     * wearable only when the title changed, and for AdobeEPUB titles it requires a stored user
     * UUID. The cached book is reopened only when its file path differs from the path of the
     * title's first part.
     */
    private EpubContentItem loadContentItem(int mediaId, BookmarkNugget bookmark, NavPoint location, int part) throws Exception {

        Context context = getApplicationContext();

        if (player != null) {
            if (player.getCurrentPartId() >= 0) {
                stopPlayer();
            }
        }

        boolean refreshRequired = false;

        MediaNugget media = nuggetStore.getMedia(Integer.valueOf(mediaId));

        if (currentMediaId != mediaId && media != null) {
            currentMediaId = mediaId;
            refreshRequired = true;
        }

        setCurrentMedia(media, refreshRequired);

        if (media.format.equals(ContentFormat.AdobeEPUB)) {
            if (AppSettings.getAdobeUuid(context) == null) {
                ToastUtils.showMessage(context, context.getString(2131361959), Boolean.valueOf(true));
                return null;
            }
        }

        List<PartNugget> parts = nuggetStore.getParts(Integer.valueOf(mediaId));
        PartNugget eBookPart = parts.get(0);
        File epubFile = new File(eBookPart.fullPath);

        if (epubBook == null || !epubBook.file.getAbsolutePath().equals(epubFile.getAbsolutePath())) {

            if (epubBook != null) {
                epubBook.close();
            }

            epubBook = EpubHelper.openBook(getApplicationContext(), mediaId, nuggetStore, accountInfo);
        }

        EpubContentItem item = null;

        if (epubBook != null) {
            if (media.format.equals(ContentFormat.AdobeEPUB)) {
                // The handler that opened the book carries credentials, which replace the
                // service's copy for later calls.
                accountInfo = ((AdobeEpubHandler) epubBook).credentials;
            }

            item = EpubHelper.getContentItem(this, epubBook, mediaId, bookmark, location, part);
        }

        return item;
    }

    /**
     * Builds a bare bookmark at position 0 for the given part and plays from it; no bookmark type
     * is set.
     */
    public final void playFromPartStart(int mediaId, int partId) {

        if (player != null) {
            BookmarkNugget mark = new BookmarkNugget();
            mark.partId = partId;
            mark.mediaId = mediaId;
            mark.position = 0.0F;

            player.playFromMark(mark, true);
        }
    }

    /**
     * Returns a resource from the open book as bytes. It returns null when no book is open, the
     * path is unknown, or memory is short. The full-size marker is stripped from the path and
     * remembered, and a percent-encoded path is retried decoded as UTF-8 when the first lookup
     * fails. Images need the native heap in use plus their size plus a reserve, the larger of 4
     * MiB and 10% of the heap limit, to stay under that limit; a 256 MiB limit gives a 25.6 MiB
     * reserve. Other types need free memory above 110% of their size.
     */
    public final byte[] getResource(String resourcePath) {

        byte[] data = null;

        boolean memoryAvailable = false;
        boolean fullSize;
        EpubResource resource;

        try {
            if (epubBook == null) {
                return null;
            }

            // find resource asset before loading
            fullSize = resourcePath.contains(EpubHelper.FULL_SIZE_MARKER);
            if (fullSize) {
                resourcePath = resourcePath.replace(EpubHelper.FULL_SIZE_MARKER, "");
            }

            resource = epubBook.getResource(resourcePath.replace(EpubHelper.CONTENT_PREFIX, ""));

            if (resource == null || resource.size.longValue() == 0L) {
                if (resourcePath.contains("%")) {
                    resource = epubBook.getResource(URLDecoder.decode(resourcePath.replace(EpubHelper.CONTENT_PREFIX, ""), "UTF-8"));
                }
            }

            if (resource == null || resource.size <= 0L) {
                return null;
            }

            if (resource.mediaType.contains("image")) {
                long meminfo = Debug.getNativeHeapAllocatedSize();
                long desiredRamSpace = (long) Math.max(4.0 * 1024 * 1024, Runtime.getRuntime().maxMemory() * 0.10);
                memoryAvailable = meminfo + resource.size + desiredRamSpace < Runtime.getRuntime().maxMemory();
            } else {
                memoryAvailable = Runtime.getRuntime().freeMemory() > resource.size * 1.10;
            }
        } catch (Throwable t) {
            return null;
        }

        if (memoryAvailable) {
            byte[] temp = null;
            ByteArrayOutputStream output = null;

            try {
                temp = epubBook.readResource(resource);

                // Images over 64000 bytes, unless asked for at full size, are re-encoded as JPEG
                // at quality 80. A decode or compress failure falls back to the original bytes.
                if (resource.size > 64000L && resource.mediaType.contains("image") && !fullSize) {

                    output = new ByteArrayOutputStream();

                    Bitmap bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);

                    bitmap.recycle();

                    data = output.toByteArray();
                } else {
                    data = temp;
                }
            } catch (Throwable t) {
                // fall back to the uncompressed bytes
                data = temp;
            } finally {
                StreamUtil.closeQuietly(output);
                System.gc();
            }
        }

        return data;
    }

    /**
     * Duration of the part loaded in the player. Returns 0 when there is no player, the position
     * is NO_POSITION, or reading fails.
     */
    public final int getCurrentPartDuration() throws RemoteException {

        int duration = 0;

        try {
            if (player != null && player.getCurrentPosition() != MediaFiles.NO_POSITION) {
                duration = player.getDuration();
            }
        } catch (Exception e) {
            return 0;
        }

        return duration;
    }

    /**
     * Whole length of the player's title, summed from stored part lengths. Returns 0 without a
     * player or on failure.
     */
    public final int getCurrentMediaPlayTime() {

        int duration = 0;

        try {
            duration = player != null ? nuggetStore.sumPartLengths(player.getMediaId(), Integer.MAX_VALUE) : 0;
        } catch (Throwable t) {
            // eat this exception
        }

        return duration;
    }

    /**
     * Returns an empty string when no player exists.
     */
    public final String getPlayerStatusText() {

        String statusText = "";

        if (player != null) {
            statusText = player.getStatusText();
        }

        return statusText;
    }

}
