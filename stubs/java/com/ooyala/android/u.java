/*
 * Stand-in for the video SDK's token generator (the SDK is not served): the player asks it for
 * the token URL that authorises an item, and it answers through the callback.
 */
package com.ooyala.android;

public interface u {
    void a(v callback);
}
