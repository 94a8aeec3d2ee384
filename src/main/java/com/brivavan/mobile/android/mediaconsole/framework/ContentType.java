/*
 * Kinds of title; BookmarkNugget parcels one by ordinal, null as -1.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public enum ContentType {
    Audiobook, eBook, Music, VideoStreaming, VideoMobile, VideoStandard, UnsupportedType
}
