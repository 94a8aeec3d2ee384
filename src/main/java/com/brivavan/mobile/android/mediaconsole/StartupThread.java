package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;

import unnamed.AppSettings;
import unnamed.ErrorLogger;

/**
 * The service's start-up work, off the main thread: migrates data stored by an older version,
 * checks storage, runs the daily maintenance and resumes the stored download queue.
 */
class StartupThread extends Thread {

    private final OmcService service;

    StartupThread(OmcService service) {
        this.service = service;
        setName("startup");
    }

    @Override
    public void run() {
        // Catching Throwable keeps a start-up failure from ending the process; it is logged and
        // the remaining steps are skipped.
        try {
            Context context = service.getApplicationContext();

            // The stored version must be read before hasVersionChanged overwrites it.
            int previousVersion = AppSettings.getVersion(context).intValue();
            if (AppSettings.hasVersionChanged(context).booleanValue()) {
                OmcService.migrate(service, context, previousVersion);
            }

            OmcService.checkStorageMounted(service);

            // The check is recorded before the maintenance runs, so a run that fails is not tried
            // again until the check is due again.
            if (AppSettings.isSystemCheckDue(context).booleanValue()) {
                AppSettings.recordSystemCheck(context);
                service.runMaintenance();
            }

            if (!AppSettings.getDownloadQueuePaused(context).booleanValue()) {
                service.startDownloadQueue();
            }
        } catch (Throwable t) {
            ErrorLogger.log(1031, t);
        }
    }
}
