/*
 * Five bookmark kinds; BookmarkNugget parcels one as its ordinal.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public enum BookmarkType {
    User, Last, Furthest, MediaMarker, CloudLast
}
