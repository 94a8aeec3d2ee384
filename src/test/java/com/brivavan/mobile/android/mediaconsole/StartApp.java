package com.brivavan.mobile.android.mediaconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;
import unnamed.Account;
import unnamed.AppSettings;

/**
 * The start command (README): starts the stand-in server, signs in as its user "neighbour" (who
 * has a checkout), runs the launcher activity of the manifest, prints what the bookshelf shows and
 * saves a screenshot to target/bookshelf.png. Not one of the tests:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = OmcApplication.class, qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppSettings.setServerUrl(app, server.baseUrl());
            OmcApplication.getInstance().setAccount(new Account("neighbour", "borrowing", null, null, null, null));
            // Robolectric is the host: the service is created here and handed to whoever binds it.
            OmcService service = Robolectric.buildService(OmcService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OmcService.class),
                    service.onBind(new Intent(app, OmcService.class)));

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            OmcActivity activity = (OmcActivity) Robolectric.buildActivity(launcher, launch).setup().get();
            View loading = activity.findViewById(R.id.loadingView);
            for (int i = 0; i < 400 && (loading.getVisibility() == View.VISIBLE || activity.isBusy); i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Started " + launcher.getSimpleName() + " against " + server.baseUrl());
            TextView empty = (TextView) activity.findViewById(R.id.emptyMessage);
            if (empty.getVisibility() == View.VISIBLE) {
                System.out.println("Empty message: " + empty.getText());
            }
            Spinner filter = activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
            if (filter.getVisibility() == View.VISIBLE) {
                System.out.println("Filter: " + filter.getSelectedItem());
            }
            Adapter cards = ((android.widget.GridView) activity.findViewById(R.id.cardGrid)).getAdapter();
            for (int i = 0; cards != null && i < cards.getCount(); i++) {
                View card = cards.getView(i, null, null);
                if (cards.getItem(i) instanceof MediaNugget) {
                    System.out.println("Card: " + text(card, R.id.mediaNuggetTitle) + " | " + text(card, R.id.mediaNuggetCreator)
                            + " | " + text(card, R.id.mediaNuggetState));
                } else {
                    System.out.println("Library tile: " + text(card, R.id.libraryName));
                }
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/bookshelf.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
