/*
 * Hosts a web page fragment under a toolbar and passes browser actions between the options menu,
 * the back key and Fragment_Webview. The page callbacks onPageStarted and onPageTitleChanged
 * refresh the title and decide which menu items show, using items cached when the menu is
 * inflated. Picking an entry from the nuggets list records a visit through the bound OmcService
 * and loads that source's URL. The service is bound in onStart and unbound in onStop. A static
 * WebviewHandler exists only between onResume and onPause, and the back-key exit prompt depends on
 * it.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.Date;
import java.util.List;

import unnamed.ServiceBinder;
import unnamed.ToastUtils;

@SuppressLint("SetJavaScriptEnabled")
public class Activity_Webview extends OmcActivity implements View.OnTouchListener,AdapterView.OnItemSelectedListener,PageListener,NavigationListener
{
    /**
     * Bound service. onItemSelected uses it inside a try block, and onNewIntent acts only when it
     * is set.
     */
    OmcService service;
    private MenuItem backMenuItem = null;
    private MenuItem forwardMenuItem = null;
    private MenuItem shareMenuItem = null;
    private MenuItem copyMenuItem = null;
    private MenuItem openMenuItem = null;
    private MenuItem reloadMenuItem = null;
    private MenuItem searchMenuItem = null;
    private ProgressBar progressBar = null;
    private Fragment_Webview webFragment = null;
    private ActionBar actionBar;
    /**
     * Entries are looked up by the position the adapter view reports in onItemSelected, so the
     * list must hold an entry for every position it can report.
     */
    List<SourceNugget> nuggets = null;
    /**
     * Set after a back press that showed the exit toast. While it is true, the next back press
     * finishes the activity.
     */
    private boolean exitPending = false;

    /**
     * Message code for the delayed exit-prompt message on the static handler. Any queued copy is
     * removed before each resend, so only one is ever pending.
     */
    private int exitMessage = 9996583;

    /**
     * Static, so all instances share it. It is created in onResume and cleared in onPause, which
     * makes it null while the activity is paused.
     */
    static WebviewHandler handler;
    private Toast toast = null;
    /**
     * Starts at 0, so a first selection report for position 0 counts as no change and loads
     * nothing.
     */
    private int selectedPosition = 0;
    private TextView titleView;

    /**
     * Back and forward follow the fragment's history, and both hide while no fragment is attached.
     * Nothing happens before the menu exists.
     */
    private void updateMenuVisibility()
    {
        if (backMenuItem != null)
        {
            backMenuItem.setVisible(webFragment != null && webFragment.canGoBack());
        }

        if (forwardMenuItem != null)
        {
            forwardMenuItem.setVisible(webFragment != null && webFragment.canGoForward());
        }
    }

    private ServiceConnection serviceConnection = new ActivityServiceConnection(this);

    /**
     * Clears the pending-exit flag so the next back press navigates again instead of finishing. It
     * also hides the prompt toast if one was shown.
     */
    public final void cancelExitPrompt()
    {
        this.exitPending = false;

        if (toast != null)
            toast.cancel();
    }

    @Override
    public final void onPageTitleChanged()
    {
        updateMenuVisibility();
        this.titleView.setText(webFragment.getPageTitle());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.setHomeEnabled(false);
        this.setContentView(R.layout.activity_webview);
        super.initViews();

        // toolbar is inherited. It must be assigned before setSupportActionBar and before the
        // title view is moved inside it below.
        this.toolbar = (Toolbar) findViewById(R.id.app_bar);
        this.setSupportActionBar(this.toolbar);

        this.titleView = (TextView)findViewById(R.id.text_title);

        this.progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
        super.finishSetup();
        // The toolbar measures its views in order: the library spinner (the custom view) first, so
        // that a long page title is the one cut short.
        this.toolbar.removeView(this.titleView);
        this.toolbar.addView(this.titleView);

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Looked up by its layout id after setContentView. The menu, key and touch handlers below
        // all use it.
        this.webFragment = (Fragment_Webview)fragmentManager.findFragmentById(R.id.fragment_webview);

        actionBar = this.getSupportActionBar();
        actionBar.show();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_webview, menu);

        // Items are cached so page callbacks can show or hide them later. Those callbacks check
        // for null because a page can start before the menu is created.
        this.backMenuItem = menu.findItem(R.id.action_back);
        this.forwardMenuItem = menu.findItem(R.id.action_forward);
        this.reloadMenuItem = menu.findItem(R.id.action_reload);
        this.copyMenuItem = menu.findItem(R.id.action_copy);
        this.shareMenuItem = menu.findItem(R.id.action_share);
        this.openMenuItem = menu.findItem(R.id.action_open);
        this.searchMenuItem = menu.findItem(R.id.action_search);
        ((SearchView) searchMenuItem.getActionView()).setOnQueryTextListener(new LibrarySearchListener(this));

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Loads a source only when the position actually changes. A source with sourceId -1 gets an
     * unavailable toast instead. The visit date is saved first, and any failure there, including a
     * null service, is swallowed; the URL is still loaded.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        if (this.selectedPosition != pos)
        {
            this.selectedPosition = pos;
            SourceNugget nugget = this.nuggets.get(pos);

            if (nugget.sourceId != -1)
            {
                try
                {
                    nugget.visitDate = new Date();
                    this.service.saveSource(nugget, false, true);
                }
                catch (Throwable t)
                {}

                this.webFragment.setPendingUrl(nugget.websiteUrl);
            }
            else
                ToastUtils.showSourceUnavailable(this);

            return;
        }
    }

    /**
     * Back-key flow. With history, the first press goes back one page; if the handler exists, it
     * also shows the press-twice toast, sets exitPending and posts exitMessage after 1000 ms. A
     * press while exitPending is set finishes the activity, and so does a press with no history.
     * Every back press is consumed by returning true, and other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (this.exitPending == false)
            {
                if (this.webFragment != null && webFragment.canGoBack())
                {
                    this.webFragment.goBack();

                    if (handler != null)
                    {
                        this.toast = Toast.makeText(this, R.string.press_back_twice, Toast.LENGTH_SHORT);
                        this.toast.show();
                        this.exitPending = true;

                        // Drops any earlier queued exit message, so the 1000 ms window restarts
                        // from this press.
                        handler.removeMessages(exitMessage);
                        handler.sendEmptyMessageDelayed(exitMessage, 1000);
                    }
                }
                else
                    this.finish();

                return true;
            }
            else
            {
                if (toast != null)
                    this.toast.cancel();

                this.finish();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls see it. When a service is bound, the
        // fragment's pending URL is cleared.
        this.setIntent(intent);

        if (this.service != null)
        {
            webFragment.setPendingUrl(null);
        }
    }

    public void onNothingSelected(AdapterView<?> parent)
    {}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass handles the item first, but its result is ignored; only the switch
        // decides the return value.
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case R.id.action_back:
                this.webFragment.goBack();
                return true;
            case R.id.action_forward:
                this.webFragment.goForward();
                return true;
            case R.id.action_reload:
                this.webFragment.reload();
                return true;
            case R.id.action_share:
                ToastUtils.share(this, this.webFragment.getPageUrl());
                return true;
            case R.id.action_copy:
                try
                {
                    // Copies the page URL as a raw URI clip labelled with the page title. Any
                    // failure, such as a null URL reaching Uri.parse, is ignored, and the item
                    // still reports that it was handled.
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(Activity_Webview.this.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newRawUri(this.webFragment.getPageTitle(), Uri.parse((this.webFragment.getPageUrl())));
                    clipboard.setPrimaryClip(clipData);
                }
                catch (Throwable t)
                {}

                return true;
            case R.id.action_open:
                ToastUtils.openInBrowser(this, this.webFragment.getPageTitle(), this.webFragment.getPageUrl(), "");
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPageStarted(String url)
    {
        // A new page clears the old title and reveals the page actions. Back and forward follow
        // the history, and reload shows only when a fragment is attached.
        this.titleView.setText("");

        this.updateMenuVisibility();

        if (this.copyMenuItem != null)
            this.copyMenuItem.setVisible(true);

        if (this.openMenuItem != null)
            this.openMenuItem.setVisible(true);

        if (this.shareMenuItem != null)
            this.shareMenuItem.setVisible(true);

        if (this.searchMenuItem != null)
            this.searchMenuItem.setVisible(true);

        if (webFragment != null)
        {
            if (backMenuItem != null)
                backMenuItem.setVisible(webFragment.canGoBack());

            if (forwardMenuItem != null)
                forwardMenuItem.setVisible(webFragment.canGoForward());

            if (this.reloadMenuItem != null)
                this.reloadMenuItem.setVisible(true);
        }
    }

    @Override
    public void onPause()
    {
        if (handler != null)
        {
            // Removes every queued message, including a pending exit prompt. It then drops the
            // static handler so onKeyUp skips the prompt while paused.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Creates a handler only if none exists, keeping a single handler shared across instances.
        if (handler == null)
            handler = new WebviewHandler(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        Intent intent = new Intent();
        intent.setClass(this, OmcService.class);
        // BIND_AUTO_CREATE starts the service if needed. onStop unbinds through ServiceBinder, so
        // the binding lasts from onStart to onStop.
        this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop()
    {
        ServiceBinder.unbind(this, this.serviceConnection);
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The fragment alone decides touch handling, and its result says whether the event was
        // consumed.
        return this.webFragment.handleTouch(event);
    }
}
