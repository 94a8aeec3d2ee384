package com.brivavan.mobile.android.mediaconsole;

import android.os.Binder;

/**
 * Local binder handed to clients in onBind; a bound client reaches the service through it.
 */
public class OmcBinder extends Binder {

    private final OmcService service;

    OmcBinder(OmcService service) {
        this.service = service;
    }

    /**
     * Every call marks an activity active again, not only the first after binding.
     */
    public OmcService getService() {
        // Binding marks an activity as active, so stopIfIdle keeps the service running for it.
        OmcService.markActivityActive(service);
        return service;
    }
}
