/*
 * Runs the app once for looking at, not for asserting. The launcher class comes at run time from
 * the package manager's launch intent, so the run follows the manifest instead of a fixed
 * activity. TestApp.await keeps the main looper running while the service fetches the checkout in
 * the background. What the shelf shows goes to standard output, and the window is drawn into a
 * bitmap written as a PNG. finally stops the server and resets the statics even if a step fails.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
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

/**
 * The start command (README): starts the stand-in server, signs in as its user "neighbour" (who
 * has a checkout), runs the launcher activity of the manifest, prints what the bookshelf shows and
 * saves a screenshot to target/bookshelf.png. Not one of the tests:
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started first, since TestApp.start points the server setting at the new server before
        // the account and service use it.
        StubServer server = TestApp.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            OmcApplication.getInstance().setAccount(new Account("neighbour", "borrowing", null, null, null, null));
            // Robolectric is the host: the service is created here and handed to whoever binds it.
            TestApp.bindService();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // asSubclass throws ClassCastException unless the launcher is an Activity; the cast
            // below further needs it to be an OmcActivity for isBusy and actionBarView.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            OmcActivity activity = (OmcActivity) Robolectric.buildActivity(launcher, launch).setup().get();
            // The shelf loads, then neighbour's checkout comes in from the library and it loads again.
            View loading = activity.findViewById(R.id.loadingView);
            GridView grid = (GridView) activity.findViewById(R.id.cardGrid);
            // More than one card means the checkout has joined the library tile; a hidden loading
            // view and a non-busy activity mean the second load ended too.
            TestApp.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 1
                    && loading.getVisibility() != View.VISIBLE && !activity.isBusy);

            System.out.println("Started " + launcher.getSimpleName() + " against " + server.baseUrl());
            TextView empty = (TextView) activity.findViewById(R.id.emptyMessage);
            if (empty.getVisibility() == View.VISIBLE) {
                System.out.println("Empty message: " + empty.getText());
            }
            Spinner filter = activity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
            if (filter.getVisibility() == View.VISIBLE) {
                System.out.println("Filter: " + filter.getSelectedItem());
            }
            Adapter cards = grid.getAdapter();
            for (int i = 0; i < cards.getCount(); i++) {
                // Each card is built afresh with no parent, only to read its text.
                View card = cards.getView(i, null, null);
                // Cards backed by a MediaNugget are titles; any other item is printed as a library
                // tile.
                if (cards.getItem(i) instanceof MediaNugget) {
                    System.out.println("Card: " + text(card, R.id.mediaNuggetTitle) + " | " + text(card, R.id.mediaNuggetCreator)
                            + " | " + text(card, R.id.mediaNuggetState));
                } else {
                    System.out.println("Library tile: " + text(card, R.id.libraryName));
                }
            }

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, set by the screen qualifiers in
            // @Config.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/bookshelf.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            TestApp.stop(server);
        }
    }

    private static String text(View view, int id) {
        // String.valueOf turns null text into "null" rather than throwing.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
