package com.brivavan.mobile.android.mediaconsole.thunder.framework;

import java.util.List;

/**
 * One page of titles found in a catalogue, with the query that found them and the paging.
 */
public class SearchResult extends JsonParcelable {

    public String query;
    public List<MediaItem> items;
    public Paging paging;
    public int totalItems;

    public static class Paging {
        /**
         * page and limit are objects with a value, as the API sends them, not plain numbers.
         */
        public PageValue page;
        public PageValue limit;
    }

    public static class PageValue {
        /**
         * Stays 0 when the answer has no number.
         */
        public int value;
    }

    public static final Creator<SearchResult> CREATOR = new JsonCreator<SearchResult>(SearchResult.class);
}
