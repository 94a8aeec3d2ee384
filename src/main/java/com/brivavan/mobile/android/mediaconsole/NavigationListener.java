package com.brivavan.mobile.android.mediaconsole;

/**
 * The web page screen's navigation: a new page was asked for, so a pending "press Back again to
 * exit" is dropped.
 */
public interface NavigationListener {
    /**
     * After this, a single Back press no longer exits; the prompt must come up again.
     */
    void cancelExitPrompt();
}
