package com.brivavan.mobile.android.epub;

// One spine item (chapter) of an open book, ready for the pager.
public class EpubContentItem {
    public int mediaId;
    /**
     * The chapter's index in EpubBook.spine; the pager saves it as the bookmark's part number.
     */
    public int spineIndex;
    // The chapter's XHTML; the reader replaces it with its formatted page.
    public String content;
    // Full path of the chapter inside the zip; its links and images resolve against it.
    public String path;
    // The table-of-contents title of the chapter, or the book's title when it has none.
    public String title;
    // The element id the reader opens at (from a table-of-contents entry), or null.
    public String anchor;
}
