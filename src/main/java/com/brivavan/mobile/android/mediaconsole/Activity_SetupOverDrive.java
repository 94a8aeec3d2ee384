package com.brivavan.mobile.android.mediaconsole;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.brivavan.mobile.android.mediaconsole.framework.AuthException;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcFragment;

import unnamed.AppSettings;
import unnamed.OmcDialogs;

/**
 * The setup screen: signing in to the library service's account (Fragment_SetupOverDrive) or, on
 * a device that already holds a token (signed in or "not now"), setting up a library
 * (Fragment_SetupOverDriveThunder). Its fragment may take the Back key; when the connection is
 * lost the screen offers to try again, and closing that prompt has the fragment run its setup
 * again. A sign-in that the account server refuses shows the refusal instead.
 */
public class Activity_SetupOverDrive extends OmcActivity implements OmcFragment.Callback {
    private OmcFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager = getSupportFragmentManager();
        // A recreated screen finds the fragment it added before; a new one is chosen only when
        // none is there.
        fragment = (OmcFragment) manager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            // A stored token, signed in or "not now", leads to library setup; without one, to
            // sign-in.
            fragment = AppSettings.getOneToken(this) != null ? new Fragment_SetupOverDriveThunder() : new Fragment_SetupOverDrive();
            manager.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        // Set on every creation, since a recreated fragment comes back without its callback.
        fragment.callback = this;
    }

    @Override
    public void onBackPressed() {
        if (fragment.handlesBack()) {
            fragment.onBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConnectionFailed() {
        Dialog dialog = OmcDialogs.showRetryOrCancel(this, null);
        // The fragment must implement DialogInterface.OnDismissListener, or this cast throws;
        // every way of closing the prompt reaches it.
        dialog.setOnDismissListener((DialogInterface.OnDismissListener) fragment);
        dialogManager.show(dialog);
    }

    @Override
    public void onSignInFailed(Throwable failure) {
        // Only an AuthException is a refusal; any other failure counts as a lost connection.
        if (failure instanceof AuthException)
            dialogManager.show(OmcDialogs.showPlainMessage(this, getString(R.string.error_sign_in_again)));
        else
            onConnectionFailed();
    }
}
