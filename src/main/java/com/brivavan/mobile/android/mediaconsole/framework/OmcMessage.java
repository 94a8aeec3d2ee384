package com.brivavan.mobile.android.mediaconsole.framework;

/**
 * A message of the service for the user, with the address it points to (null when none).
 */
public class OmcMessage {
    /**
     * Starts empty rather than null.
     */
    public String text = "";
    public String url = null;
}
