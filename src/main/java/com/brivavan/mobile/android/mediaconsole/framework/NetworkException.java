/*
 * A checked exception whose only content is its message.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class NetworkException extends Exception {
    public NetworkException(String message) {
        super(message);
    }
}
