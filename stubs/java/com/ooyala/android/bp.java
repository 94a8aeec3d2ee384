/*
 * Stand-in for the video SDK's domain (the SDK is not served): holds the address of the
 * provider's player domain that the player is built for. Only what the app calls is kept.
 */
package com.ooyala.android;

public class bp {
    private final String domain;

    public bp(String domain) {
        this.domain = domain;
    }
}
