package com.brivavan.mobile.android.mediaconsole.framework;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brivavan.mobile.android.mediaconsole.R;

/**
 * The base of the app's screens: the dialogs it shows (the service's errors and messages among
 * them, while the screen is in front), its layout's root, its action bar with the app's own view
 * (whose spinner the bookshelf shows as its filter and the web page screen as its library list),
 * full screen and the home button.
 * A screen sets its content view, calls initViews, makes its toolbar the action bar (if it has
 * one) and then calls finishSetup.
 */
public class OmcActivity extends AppCompatActivity {

    // The title open in a player; -1 when none. The service clears it when playback ends.
    public static int openMediaId = -1;

    // True while a bookshelf action runs in the background; taps on the shelf wait for it.
    public boolean isBusy = false;
    public final DialogManager dialogManager = new DialogManager();
    public View rootView = null;
    public View actionBarView = null;
    public Toolbar toolbar = null;
    private boolean homeEnabled = true;
    /**
     * Registered in onResume and unregistered in onPause, so only the screen in front receives the
     * service's broadcasts.
     */
    private final BroadcastReceiver messageReceiver = new ServiceMessageReceiver(this);

    // Whether the action bar shows the home (up) button, which closes the screen.
    protected void setHomeEnabled(boolean enabled) {
        homeEnabled = enabled;
    }

    // Full screen has to be chosen before the content view is set.
    protected void applyFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    // After setContentView: the layout's root.
    protected void initViews() {
        // The first child of the content frame is the layout given to setContentView; called
        // before that, it finds no child and rootView stays null.
        rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
    }

    // Once the action bar is there: its view, drawn in the action bar's theme, and the home button.
    protected void finishSetup() {
        ActionBar actionBar = getSupportActionBar();
        // A screen with no action bar gets no custom view, and actionBarView stays null.
        if (actionBar != null) {
            // Inflated with no parent, so the layout's root layout attributes are dropped.
            actionBarView = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.omc_action_bar, null);
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
            // setHomeEnabled has to be called before this; a later change is not applied.
            actionBar.setDisplayHomeAsUpEnabled(homeEnabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button closes the screen; it does not open a parent screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The service's errors and messages reach the screen in front, each screen through this one place.
    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.brivavan.mobile.android.mediaconsole.OfsError");
        filter.addAction("com.brivavan.mobile.android.mediaconsole.OmcServiceMessage");
        registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Must stay paired with onResume: unregistering a receiver that is not registered throws.
        unregisterReceiver(messageReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the screen's dialogs before its window goes.
        dialogManager.clear();
        super.onDestroy();
    }
}
