package com.brivavan.mobile.android.epub;

// A file of an EPUB named in its OPF manifest.
public class EpubResource {
    public String id;
    // Full path of the file inside the zip, e.g. "OEBPS/images/cover.jpg".
    public String path;
    /**
     * Set from the manifest, so it is null when an item has no media-type.
     */
    public String mediaType = "";
    // Uncompressed size in bytes.
    public Long size = 0L;
}
