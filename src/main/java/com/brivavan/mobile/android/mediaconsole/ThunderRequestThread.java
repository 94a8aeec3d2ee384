package com.brivavan.mobile.android.mediaconsole;

/**
 * Signs in with the session that the library's sign-in pages handed over, as SetupRequestThread
 * does for the account's pages.
 */
class ThunderRequestThread extends SetupRequestThread {

    ThunderRequestThread(Fragment_SetupOverDriveThunder fragment, String session) {
        // Activity and service are read from the fragment now, not when the thread runs.
        super(fragment, fragment.activity, fragment.service, session);
    }
}
