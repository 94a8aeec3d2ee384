package com.brivavan.mobile.android.mediaconsole.framework;

import java.util.Date;

// A row of the source table: a library or other place that titles come from.
public class SourceNugget {
    /**
     * -1 until the row has its table id.
     */
    public Integer sourceId = -1;
    /**
     * A new source is shown unless display is turned off.
     */
    public boolean display = true;
    public boolean isLibrary = false;
    public String nameId = "";
    public String name = "";
    public String description = "";
    public String websiteUrl = "";
    public String bannerUrl = "";
    public String bannerPath = "";
    public Date visitDate = null;
    // Not stored: whether the library's pages open inside the app, whether the details came from
    // the title's own file, and whether saving it added a new row.
    public boolean inApp = false;
    public boolean fromDocument = false;
    public boolean isNew = false;
}
