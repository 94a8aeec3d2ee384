/*
 * A checked exception built from a message and nothing else.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class MediaException extends Exception {
    public MediaException(String message) {
        super(message);
    }
}
