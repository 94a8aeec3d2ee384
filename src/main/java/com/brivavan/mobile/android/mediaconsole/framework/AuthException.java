/*
 * A checked exception whose only state is the message passed to Exception.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }
}
