/*
 * A checked exception that holds just a message for Exception.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
