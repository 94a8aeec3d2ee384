package com.brivavan.mobile.android.mediaconsole;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

import unnamed.OmcDialogs;
import unnamed.ToastUtils;

/**
 * The launcher: the bookshelf (Fragment_BookshelfGrid), from which each title opens in its
 * player or reader and the library tile opens the library's site or the setup; its menu opens the
 * setup (to sign in, or to add a library when signed in) and signs a signed-in account out.
 */
public class Activity_Bookshelf extends OmcActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHomeEnabled(false);
        setContentView(R.layout.activity_bookshelf);
        initViews();
        finishSetup();
    }

    // A new start (from another screen) can ask the shelf for its alternate view.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent the shelf first started with.
        setIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time, so its items follow the current sign-in state.
        menu.clear();
        boolean signedIn = OmcApplication.getInstance().isSignedIn();
        // One id for both titles, so both open the setup.
        menu.add(Menu.NONE, R.id.action_setup, Menu.NONE, signedIn ? R.string.library_add : R.string.sign_in);
        if (signedIn) {
            menu.add(Menu.NONE, R.id.action_sign_out, Menu.NONE, R.string.sign_out);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_setup) {
            ToastUtils.openSourceSetup(this);
            return true;
        }
        if (item.getItemId() == R.id.action_sign_out) {
            // The sign-out confirmation uses the shelf fragment's service.
            Fragment_BookshelfGrid grid = (Fragment_BookshelfGrid) getFragmentManager().findFragmentById(R.id.bookshelfFragment);
            OmcDialogs.showSignOutConfirm(this, grid.service);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
