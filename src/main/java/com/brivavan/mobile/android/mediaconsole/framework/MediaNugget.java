package com.brivavan.mobile.android.mediaconsole.framework;

import android.content.Context;
import java.io.File;
import java.util.Date;
import java.util.List;
import unnamed.RightsHelper;

// A row of view_media: a saved title with its first creators, rights and part counts.
public class MediaNugget extends Media {
    public Date recentDate = null;
    public String creatorName = "";
    public String creatorRole = "";
    public String secondCreatorName = "";
    public String secondCreatorRole = "";
    /**
     * Counts start at 0 until read from a row.
     */
    public Integer partCount = 0;
    public Integer downloadedPartCount = 0;
    public Integer downloadingPartCount = 0;
    public List<Integer> sortOrders = null;
    // Not stored: the item's place in the bookshelf grid, the part that playback starts at, and
    // the account the title was borrowed with.
    public int position = -1;
    public Integer partIndex = 0;
    public String accountId = null;

    public boolean isExpired() {
        // A title with no expiration date never expires.
        return expirationDate != null && expirationDate.before(new Date());
    }

    // The title's folder is still there (its storage is mounted); a title with no folder yet has
    // nothing on the device to miss.
    public boolean isAvailable(Context context) {
        return mediaPath == null || mediaPath.length() == 0 || new File(mediaPath).exists();
    }

    // The stored rights still match their hash.
    public boolean isValid(Context context) {
        return RightsHelper.isLicenseValid(context, odmId, rights, format);
    }

    // A streaming video whose viewing window starts at its first play asks first.
    public boolean needsOptionsDialog() {
        // A null or 0 watchExp means no viewing window, and a title already played skips the
        // dialog.
        return type == ContentType.VideoStreaming && lastPlayedDate == null && rights != null
                && rights.watchExp != null && rights.watchExp.intValue() > 0;
    }
}
