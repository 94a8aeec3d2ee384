/*
 * A checked exception carrying only the message given to Exception.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class DocumentException extends Exception {
    public DocumentException(String message) {
        super(message);
    }
}
