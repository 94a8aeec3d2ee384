package com.brivavan.mobile.android.mediaconsole.thunder.framework;

/**
 * The creator (author, narrator ...) whose titles a search asks for.
 */
public class MediaCreator extends JsonParcelable {

    public String name;

    public MediaCreator(String name) {
        this.name = name;
    }

    /**
     * Unparcelling goes through Gson, not through the constructor.
     */
    public static final Creator<MediaCreator> CREATOR = new JsonCreator<MediaCreator>(MediaCreator.class);
}
