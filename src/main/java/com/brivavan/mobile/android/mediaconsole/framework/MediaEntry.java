package com.brivavan.mobile.android.mediaconsole.framework;

// An entry of the media list that the EPUB reader hands to its pager; its users read no member.
public class MediaEntry {
}
