/*
 * Gson fills these fields from catalogue JSON, and JsonParcelable writes them back the same way,
 * so each field name is also its JSON key.
 */
package com.brivavan.mobile.android.mediaconsole.thunder.framework;

import com.brivavan.mobile.android.mediaconsole.framework.ContentType;

import java.util.List;

/**
 * A title of a library's catalogue.
 */
public class MediaItem extends JsonParcelable {

    public String id;
    public String libraryKey;
    public String title;
    public String subtitle;
    public String creator;
    public String description;
    public ContentType format;
    public List<NameIdPair> formats;
    public boolean isAvailable;
    /**
     * Gson leaves any missing level null, so reaching covers.main.url needs a null check at both
     * covers and main.
     */
    public Covers covers;

    public static class Covers {
        public Cover main;
    }

    public static class Cover {
        public String url;
    }

    public static final Creator<MediaItem> CREATOR = new JsonCreator<MediaItem>(MediaItem.class);
}
