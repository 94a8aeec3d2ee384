package com.brivavan.mobile.android.mediaconsole.framework;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// A title as read from its ODM or ACSM file and saved to the media table with its parts,
// creators, rights and source.
public class Media {
    public Integer mediaId = -1;
    public String odmId = "";
    public String title = "";
    public String subTitle = "";
    public String series = "";
    public String sortTitle = "";
    public String publisher = "";
    public String description = "";
    /**
     * Start as Unsupported rather than null until the file says otherwise.
     */
    public ContentType type = ContentType.UnsupportedType;
    public ContentFormat format = ContentFormat.UnsupportedFormat;
    public Date acquiredDate = null;
    public Date lastPlayedDate = null;
    public Date deletedDate = null;
    public String lastSyncDate = null;
    public String thumbnailUrl = "";
    public String coverUrl = "";
    public String imageFileName = "";
    public String thumbnailFileName = "";
    public String partBaseUrl = "";
    public String mediaPath = "";
    public Integer sourceId = -1;
    public String crId = "";
    public Date expirationDate = null;
    public String transactionId = "";
    /**
     * The lists start empty, not null, while rights and source start null.
     */
    public List<CreatorNugget> creators = new ArrayList<CreatorNugget>();
    public List<PartNugget> parts = new ArrayList<PartNugget>();
    public RightsNugget rights = null;
    public SourceNugget source = null;
    // Not stored: the folder-name key made from the title, the title that the library gave when
    // the loan was fulfilled, and the small thumbnail of an ACSM title.
    public String mediaKey = "";
    public String sourceTitle = null;
    public String smallThumbnailUrl = null;
}
