package com.brivavan.mobile.android.mediaconsole;

import unnamed.ErrorLogger;
import unnamed.NotificationHelper;

/**
 * Logs an uncaught exception and removes the service's notifications, then hands the exception
 * on to the handler that was installed before, so the process still ends as usual.
 */
class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final OmcService service;
    private final Thread.UncaughtExceptionHandler previous;

    CrashHandler(OmcService service) {
        this.service = service;
        // The handler that was the default when this one was built is the one every exception is
        // passed on to.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Any failure while logging or cancelling notifications is swallowed, so the previous
        // handler is always reached.
        try {
            ErrorLogger.log(9999, t);
            NotificationHelper.cancelAll(service.getApplicationContext(), service.notificationManager);
        } catch (Throwable ignored) {
        }

        // With no earlier handler the exception stops here.
        if (previous != null) {
            previous.uncaughtException(thread, t);
        }
    }
}
