package com.brivavan.mobile.android.mediaconsole.thunder.framework;

/**
 * A named choice of the catalogue: a sort order, a format, a title's format.
 */
public class NameIdPair extends JsonParcelable {

    public String name;
    public String id;

    /**
     * Each pair is parcelled as one JSON string holding both fields.
     */
    public static final Creator<NameIdPair> CREATOR = new JsonCreator<NameIdPair>(NameIdPair.class);
}
