/*
 * Stand-in for the video SDK's token callback (the SDK is not served): receives the token URL
 * from the app's token generator.
 */
package com.ooyala.android;

public interface v {
    void a(String tokenUrl);
}
