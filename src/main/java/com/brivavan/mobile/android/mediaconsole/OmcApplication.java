package com.brivavan.mobile.android.mediaconsole;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;

import unnamed.Account;
import unnamed.AppSettings;
import unnamed.AuthEvent;
import unnamed.Milestone;
import unnamed.RightsHelper;

/**
 * The application: holds the signed-in library account and the current configuration, and
 * records setup milestones and account events.
 */
public class OmcApplication extends Application {

    /**
     * Set in onCreate; getInstance returns null until the application has been created.
     */
    private static OmcApplication instance;

    private Account account;
    private Configuration config;

    public static OmcApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Copied, so later changes to the resources' configuration object leave the stored one as
        // it was.
        config = new Configuration(getResources().getConfiguration());
        // The stored account is read once at start; after that, setAccount keeps memory and
        // storage in step.
        account = AppSettings.getOneAccount(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        config = new Configuration(newConfig);
    }

    public Configuration getConfig() {
        return config;
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Keeps the account for this run and stores it, encrypted, for the next; null signs out.
     */
    public void setAccount(Account account) {
        this.account = account;
        AppSettings.setOneToken(this, account != null ? RightsHelper.encryptRecord(this, account) : null);
    }

    /**
     * Signed in: a library account is held.
     */
    public boolean isSignedIn() {
        return account != null;
    }

    /**
     * Authorized: the token the device holds is a library account's. "Not now" gives the device
     * only the app's own token (SetupTask.authorize), with which a library's sign-in still goes on.
     */
    public boolean isAuthorized() {
        // The same test as isSignedIn: an app-only token leaves no account held, so it reads as
        // not authorized.
        return isSignedIn();
    }

    public void logMilestone(Milestone milestone) {
        AppSettings.setMilestone(this, milestone);
    }

    /**
     * Tells the screens waiting on the account (setup, reader) what happened.
     */
    public void onAuthEvent(AuthEvent event) {
        Intent intent = new Intent("com.brivavan.mobile.android.mediaconsole.AuthorizationChangeEvent");
        intent.putExtra("authEvent", event.name());
        // Limited to this package, so only the app's own receivers get the event.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
