/*
 * Stand-in for the video SDK's player error (the SDK is not served): the message of what went
 * wrong while loading or playing an item.
 */
package com.ooyala.android;

public class aj extends Exception {
    public aj(String message) {
        super(message);
    }
}
