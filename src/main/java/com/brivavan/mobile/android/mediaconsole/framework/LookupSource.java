package com.brivavan.mobile.android.mediaconsole.framework;

// A reference site that a tapped word is looked up in, for example "wikipedia".
public class LookupSource {
    /**
     * Set once in the constructor and never changed.
     */
    public final String name;

    public LookupSource(String name) {
        this.name = name;
    }
}
