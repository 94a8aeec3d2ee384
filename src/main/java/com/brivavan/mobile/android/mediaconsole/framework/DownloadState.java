/*
 * A part's download states; PartNugget starts each part at NotDownloaded.
 */
package com.brivavan.mobile.android.mediaconsole.framework;

public enum DownloadState {
    NotDownloaded, PendingDownload, Downloading, Downloaded
}
