package com.brivavan.mobile.android.mediaconsole.framework;

// A row of the part table, with its download state worked out from the download queue and the
// file on disk.
public class PartNugget {
    public Integer partId = -1;
    public Integer mediaId = -1;
    public Integer number = 0;
    public String name = "";
    public String fullPath = "";
    // Seconds.
    public Integer length = 0;
    public Integer size = 0;
    public String url = "";
    /**
     * Downloaded alone does not let a part play: the player also checks that the file at fullPath
     * exists.
     */
    public DownloadState downloadState = DownloadState.NotDownloaded;
    // Not stored: the file's name in the title's folder, the message shown when its download
    // fails, and the bytes fetched so far.
    public String fileName = "";
    public String message = "";
    public long bytesDownloaded = 0;
}
