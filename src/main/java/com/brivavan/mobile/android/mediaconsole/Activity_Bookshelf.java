package com.brivavan.mobile.android.mediaconsole;

import android.content.Intent;
import android.os.Bundle;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;

/**
 * The launcher: the bookshelf (Fragment_BookshelfGrid), from which each title opens in its
 * player or reader and the library tile opens the library's site or the setup.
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
        setIntent(intent);
    }
}
