package com.brivavan.mobile.android.mediaconsole;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ResponseCache;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;
import unnamed.AppSettings;
import unnamed.MediaDatabase;
import unnamed.MediaHashes;
import unnamed.OmcDatabaseHelper;

/**
 * What the tests share. Robolectric gives each test a new application and files dir, but the app's
 * own statics outlive it; reset() clears them, before a test and after it (the next application
 * reads the settings as it starts).
 */
public final class TestApp {

    /** Resets, mounts external storage, starts the stand-in server and points the server setting at it. */
    public static StubServer start() throws Exception {
        // Reset comes first: it drops the cached preferences, so the server URL set below lands in
        // this test's application and not a previous one's.
        reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer server = StubServer.start();
        AppSettings.setServerUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
        return server;
    }

    /**
     * The server stops before the reset, so no request still in flight can reach statics that were
     * just cleared.
     */
    public static void stop(StubServer server) throws Exception {
        server.stop();
        reset();
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] {OmcDatabaseHelper.class, AppSettings.class}) {
            // The field names are looked up by string; renaming AppSettings.preferences or
            // OmcDatabaseHelper.instance makes every test fail here with NoSuchFieldException.
            Field field = type.getDeclaredField(type == AppSettings.class ? "preferences" : "instance");
            field.setAccessible(true);
            // Both fields are static, so the target object is null.
            field.set(null, null);
        }
        // Picasso installs Android's HTTP cache as the JVM's, which would answer later requests;
        // its instance would hand a finished test's covers to the next one.
        ResponseCache.setDefault(null);
        // The singleton is cleared before shutdown() because Picasso refuses to shut down the
        // instance it currently holds as its singleton.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        Picasso last = (Picasso) picasso.get(null);
        picasso.set(null, null);
        if (last != null) {
            last.shutdown();
        }
        // These statics outlive the application; clearing them means a later test starts with no
        // handler and no open title.
        Activity_EpubReader.handler = null;
        Fragment_AudioPlayer.updateHandler = null;
        Fragment_BookshelfGrid.updateHandler = null;
        Fragment_VideoPlayer.playbackHandler = null;
        Fragment_Webview.handler = null;
        Activity_Webview.handler = null;
        OmcActivity.openMediaId = -1;
    }

    /** Creates the service and hands it to whoever binds it, as the system would. */
    public static OmcService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        // create() runs onCreate once, with no system behind it to start or bind the service.
        OmcService service = Robolectric.buildService(OmcService.class).create().get();
        // From now on, binding this component in the app yields this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OmcService.class),
                service.onBind(new Intent(app, OmcService.class)));
        return service;
    }

    /** Borrows a title from the stand-in's library: its .odm loaded and saved as the service does. */
    public static Media borrow(StubServer server, String titleId) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Covers go into the banners folder's parent, the media folder; the trailing slash on the
        // banner path is kept as the loader expects it.
        File banners = new File(app.getFilesDir(), "media/banners/");
        banners.mkdirs();
        return MediaHashes.loadMedia(app, server.baseUrl() + "/library/riverside/borrow/" + titleId + ".odm",
                AppSettings.getClientId(app), new MediaDatabase(app), banners.getParent(), banners.getPath() + "/", null);
    }

    /** The app's broadcasts of this action from now on, as the main looper delivers them. */
    public static List<Intent> listen(String action) {
        List<Intent> received = new ArrayList<>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.brivavan.mobile.android.mediaconsole." + action), Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /** Runs the main looper while background work goes on, until done (at most 10 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Idle once first, so work already posted runs even if done is true from the start.
        shadowOf(Looper.getMainLooper()).idle();
        // 400 rounds of 25 ms give the 10 s limit.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked again so that success in the last round still passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
