package unnamed;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MediaDatabase
{
    private SQLiteDatabase database = null;
    
    public final List<BookmarkNugget> getMarkerBookmarks(final Integer partId) throws Exception
    {
        ArrayList<BookmarkNugget> markers;
        // The lock on this instance serialises access to the shared database field across the
        // reading methods; the list is built inside it and returned empty when nothing matches.
        synchronized (this) {
            markers = new ArrayList<BookmarkNugget>();
            Cursor bookmarkCursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query2;
                // Type is compared against the enum ordinal, so reordering BookmarkType constants
                // changes which stored rows match; results come back in bookmarkId order.
                bookmarkCursor = (query2 = this.queryBookmarks(String.format(Locale.US, "%s=? and %s=?", "partId", "type"), new String[] { partId.toString(), String.valueOf(BookmarkType.MediaMarker.ordinal()) }, "bookmarkId"));
                if (query2 != null && query2.moveToFirst()) {
                    do {
                        markers.add(this.readBookmark(query2));
                    } while (query2.moveToNext());
                }
            }
            finally {
                // Runs on every exit, including exceptions from opening or reading, so the cursor
                // is never left open by this method.
                closeQuietly(bookmarkCursor);
            }
        }
        return markers;
    }
    
    public final RightsNugget getRights(final Integer mediaId) throws Exception {
        synchronized (this) {
            final RightsNugget retVal = new RightsNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query;
                cursor = (query = this.queryRights(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }));
                if (query != null && query.moveToFirst()) {
                    // Only the first matching row is read; further rights rows for the same
                    // mediaId are ignored, and with none the caller gets an empty RightsNugget
                    // rather than null.
                    return this.readRights(query);
                }
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    public final Integer queryFirstInt() throws Exception {
        synchronized (this) {
            // Stays zero when the count query returns no row.
            Integer result = 0;
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.database.rawQuery(OmcDatabaseHelper.deletedMediaCountQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return result;
        }
    }
    
    public final MediaNugget getMedia(final Integer mediaId) throws Exception {
        MediaNugget mediaNugget = null;
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query;
                cursor = (query = this.queryMedia(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null));
                if (query != null && query.moveToFirst()) {
                    mediaNugget = this.readMedia(query);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            // Unlike getPart and getRights, a missing row yields null here.
            return mediaNugget;
        }
    }
    
    public final Integer queryFirstIntOther() throws Exception {
        synchronized (this) {
            // Stays zero when the count query returns no row.
            Integer result = 0;
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                cursor = this.database.rawQuery(OmcDatabaseHelper.sourceCountQuery, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return result;
        }
    }
    
    public final PartNugget getPart(final Integer partId) throws Exception {
        synchronized (this) {
            final PartNugget retVal = new PartNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query;
                cursor = (query = this.queryParts(String.format(Locale.US, "%s=?", "partId"), new String[] { partId.toString() }, null));
                if (query != null && query.moveToFirst()) {
                    // Returns the first row for the partId, or an empty PartNugget when none
                    // exists, so callers cannot use null to detect a missing part.
                    return this.readPart(query);
                }
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    // Multiplies the stored position of every eBook bookmark by ten and saves it back.
    public final void scaleEBookBookmarks() throws Exception {
        Cursor cursor = null;
        try {
            this.openWritableDatabase();
            final Cursor query;
            // Matches rows whose contentType column holds the enum's name text, ordered by
            // bookmarkId; each row is written back through saveBookmark while the cursor is still
            // open, and a position of 3.5 becomes 35.0.
            cursor = (query = this.queryBookmarks(String.format(Locale.US, "%s=?", "contentType"), new String[] { String.valueOf(ContentType.eBook.toString()) }, String.format(Locale.US, "%s", "bookmarkId")));
            if (query != null && query.moveToFirst()) {
                do {
                    final BookmarkNugget nugget = this.readBookmark(query);
                    nugget.e *= 10.0F;
                    this.saveBookmark(nugget);
                } while (query.moveToNext());
            }
        }
        finally {
            closeQuietly(cursor);
        }
    }
    
    public final List<PartNugget> getParts(final Integer mediaId) throws Exception {
        List<PartNugget> partNuggets;
        synchronized (this) {
            // Parts come back in the order the query yields them, since no sort column is passed;
            // an unknown mediaId gives an empty list.
            partNuggets = new ArrayList<PartNugget>();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query2;
                cursor = (query2 = this.queryParts(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null));
                if (query2 != null && query2.moveToFirst()) {
                    do {
                        partNuggets.add(this.readPart(query2));
                    } while (query2.moveToNext());
                }
            }
            finally {
                closeQuietly(cursor);
            }
        }
        return partNuggets;
    }
    
    public final SourceNugget getSourceForMedia(final Integer mediaId) throws Exception {
        synchronized (this) {
            final SourceNugget retVal = new SourceNugget();
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                // Minus one marks "no media row found"; any stored sourceId of zero or more
                // triggers the source lookup below.
                Integer mediaSourceId = -1;
                final Cursor query;
                cursor = (query = this.queryMedia(String.format(Locale.US, "%s=?", "mediaId"), new String[] { mediaId.toString() }, null));
                if (query != null && query.moveToFirst()) {
                    mediaSourceId = query.getInt(query.getColumnIndex("sourceId"));
                }
                query.close();
                if (mediaSourceId >= 0) {
                    final Cursor query2;
                    // By this point the media cursor is closed and the variable now holds the
                    // source cursor, so the finally block closes only the second query; a sourceId
                    // of -1 (media row not found) skips this lookup.
                    cursor = (query2 = this.querySource(String.format(Locale.US, "%s=?", "sourceId"), new String[] { mediaSourceId.toString() }, ""));
                    if (query2 != null && query2.moveToFirst()) {
                        return readSource(query2);
                    }
                }
                // With no media row or no matching source row the caller gets an empty
                // SourceNugget, never null.
                return retVal;
            }
            finally {
                closeQuietly(cursor);
            }
        }
    }
    
    public final boolean hasPart(final Integer partId) throws Exception {
        boolean retVal = false;
        synchronized (this) {
            Cursor cursor = null;
            try {
                this.openWritableDatabase();
                final Cursor query;
                // Presence is judged from the downloads table, not the parts table: true once at
                // least one download row carries this partId.
                cursor = (query = this.queryDownloads(String.format(Locale.US, "%s=?", "partId"), new String[] { partId.toString() }, null));
                if (query != null && query.moveToFirst()) {
                    retVal = true;
                }
            }
            finally {
                closeQuietly(cursor);
            }
            return retVal;
        }
    }
}
