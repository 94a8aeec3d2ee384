package com.brivavan.mobile.android.mediaconsole.framework;

// A row of the creator table.
public class CreatorNugget {
    /**
     * Ids default to -1 and strings to empty until read.
     */
    public Integer creatorId = -1;
    public Integer mediaId = -1;
    public String name = "";
    public String role = "";
    public String fileAs = "";
}
