package com.brivavan.mobile.android.mediaconsole;

import unnamed.ErrorLogger;

/**
 * Background sync: refreshes libraries and bookmarks with the account server.
 */
class SyncThread extends Thread {

    private final OmcService service;

    SyncThread(OmcService service) {
        this.service = service;
        setName("sync");
    }

    @Override
    public void run() {
        // Any failure, errors included, is logged and the thread ends quietly instead of ending
        // the process.
        try {
            service.refreshAll();
        } catch (Throwable t) {
            ErrorLogger.log(1032, t);
        }
    }
}
