package com.brivavan.mobile.android.mediaconsole.thunder.framework;

/**
 * A library whose catalogue is searched, with the colours its screens are drawn in (values such
 * as "#1d5b8c").
 */
public class Library extends JsonParcelable {

    public String id;
    public String name;
    public Colors colors;

    public static class Colors {
        public ColorValue primary;
        public ColorValue secondary;
    }

    public static class ColorValue {
        public String value;
    }

    /**
     * Android looks this field up by name when unparcelling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Creator<Library> CREATOR = new JsonCreator<Library>(Library.class);
}
