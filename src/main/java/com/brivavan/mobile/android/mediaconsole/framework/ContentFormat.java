/*
 * A title's content formats; BookmarkNugget parcels one by ordinal, null as -1.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public enum ContentFormat {
    MP3, WMA, MP4, WMV, AdobeEPUB, OpenEPUB, UnsupportedFormat
}
