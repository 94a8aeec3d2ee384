/*
 * A checked exception with no state beyond its message.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class MediaConsoleException extends Exception {
    public MediaConsoleException(String message) {
        super(message);
    }
}
