package com.brivavan.mobile.android.mediaconsole.framework;

import java.util.Date;

// A row of the bookshelf table: a title checked out at a library, shown on the shelf beside the
// titles on the device whether or not it has been downloaded.
public class BookshelfNugget extends MediaNugget {
    /**
     * -1 until read from a row; the title's mediaId is inherited from Media.
     */
    public Integer id = -1;
    public String titleId = "";
    public Integer cardId = -1;
    public String libKey = "";
    public Date checkoutDate = null;
    public boolean formatLocked = false;
    public boolean returnable = false;
}
