/*
 * Three orders a listing can be sorted by: recent, title or expiration.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public enum SortOrder {
    Recent, Title, Expiration
}
