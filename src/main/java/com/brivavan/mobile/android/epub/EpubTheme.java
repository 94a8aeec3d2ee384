package com.brivavan.mobile.android.epub;

// A colour theme of the reader: the page's background and text colours ("#RRGGBB").
public class EpubTheme {
    public final String name;
    /**
     * Parsed with Color.parseColor by the pager, so it must be in a form that accepts.
     */
    public final String backgroundColor;
    public final String textColor;

    public EpubTheme(String name, String backgroundColor, String textColor) {
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }
}
