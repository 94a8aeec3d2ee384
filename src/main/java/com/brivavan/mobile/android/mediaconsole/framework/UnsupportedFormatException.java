/*
 * A checked exception that carries the affected title's id, title and format label alongside its
 * message.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public class UnsupportedFormatException extends Exception {
    /**
     * Unlike the Integer ids of the nugget classes, the id here is a String.
     */
    public final String mediaId;
    public final String title;
    // "FORMAT TYPE", for example "WMA Audiobook".
    public final String label;

    public UnsupportedFormatException(String message, String mediaId, String title, String label) {
        super(message);
        this.mediaId = mediaId;
        this.title = title;
        this.label = label;
    }
}
