package com.brivavan.mobile.android.mediaconsole;

import unnamed.ErrorLogger;
import unnamed.MediaFiles;

/**
 * Housekeeping: applies the retention setting to deleted titles and removes left-over
 * temporary files.
 */
class MaintenanceThread extends Thread {

    private final OmcService service;

    MaintenanceThread(OmcService service) {
        this.service = service;
        setName("maintenance");
    }

    @Override
    public void run() {
        // Throwable is caught so any failure ends only this thread; a retention failure also skips
        // the temp-file cleanup.
        try {
            service.applyRetention();
            MediaFiles.cleanTempFiles(service.getApplicationContext());
        } catch (Throwable t) {
            ErrorLogger.log(1040, t);
        }
    }
}
