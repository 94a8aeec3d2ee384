package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import java.util.Locale;

// Local SQLite store for media rights, parts, sources, downloads and bookmarks.
public final class MediaDatabase {
    private SQLiteDatabase database = null;

    /**
     * Inserts or updates the single rights row for the media id, storing the license through
     * LicenseCodec with the nugget's license key. Nothing is written when rights is null.
     */
    public final void saveRights(MediaNugget mediaNugget) throws Exception {
        // Every public method locks this instance, so reads and writes through one MediaDatabase
        // never interleave.
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                if (mediaNugget.rights != null) {
                    String license = LicenseCodec.encode(mediaNugget.licenseKey, mediaNugget.rights.license);
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("mediaId", mediaNugget.mediaId);
                    contentValues.put("playOnPC", mediaNugget.rights.playOnPC);
                    contentValues.put("playOnPCCount", mediaNugget.rights.playOnPCCount);
                    contentValues.put("burnToCD", mediaNugget.rights.burnToCD);
                    contentValues.put("burnToCDCount", mediaNugget.rights.burnToCDCount);
                    contentValues.put("transferCount", mediaNugget.rights.transferCount);
                    contentValues.put("playOnPM", mediaNugget.rights.playOnPM);
                    contentValues.put("transferToSDMI", mediaNugget.rights.transferToSDMI);
                    contentValues.put("transferToNonSDMI", mediaNugget.rights.transferToNonSDMI);
                    contentValues.put("hash", mediaNugget.rights.hash);
                    contentValues.put("hash2", mediaNugget.rights.hash2);
                    contentValues.put("license", license);
                    contentValues.put("licenseAcquisitionUrl", mediaNugget.rights.licenseAcquisitionUrl);
                    // With no expiration date the column is left out, so an update keeps the
                    // stored date instead of clearing it.
                    if (mediaNugget.rights.expirationDate != null) {
                        contentValues.put("expirationDate", DateConverter.toDatabaseValue(mediaNugget.rights.expirationDate));
                    }
                    contentValues.put("isConvertToAppleDevice", mediaNugget.rights.isConvertToAppleDevice);
                    contentValues.put("isCollaborativePlay", mediaNugget.rights.isCollaborativePlay);
                    contentValues.put("isPublicPerformance", mediaNugget.rights.isPublicPerformance);
                    contentValues.put("earlyReturnUrl", mediaNugget.rights.earlyReturnUrl);
                    contentValues.put("notifyUrl", mediaNugget.rights.notifyUrl);
                    contentValues.put("transactionId", mediaNugget.rights.transactionId);
                    contentValues.put("watchExp", mediaNugget.rights.watchExp);
                    contentValues.put("watchExpHours", mediaNugget.rights.watchExpHours);
                    String selection = String.format(Locale.US, "%s=?", new Object[]{"mediaId"});
                    String[] selectionArgs = new String[]{mediaNugget.mediaId.toString()};
                    cursor = this.database.query("rights", new String[]{"rightsId"}, selection, selectionArgs, null, null, null, null);
                    // A null or empty cursor means no row exists yet for this media id.
                    if (cursor == null || !cursor.moveToFirst()) {
                        this.database.insert("rights", "mediaId", contentValues);
                    } else {
                        this.database.update("rights", contentValues, selection, selectionArgs);
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * A part is identified by the media id together with its number, so each number has at most
     * one row per media item; a null mediaId or number throws before the query.
     */
    public final void savePart(PartNugget partNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("mediaId", partNugget.mediaId);
                contentValues.put("number", partNugget.number);
                contentValues.put("name", partNugget.name);
                contentValues.put("length", partNugget.length);
                contentValues.put("size", partNugget.size);
                contentValues.put("url", partNugget.url);
                contentValues.put("fullPath", partNugget.fullPath);
                String selection = String.format(Locale.US, "%s=? and %s=?", new Object[]{"mediaId", "number"});
                String[] selectionArgs = new String[]{partNugget.mediaId.toString(), partNugget.number.toString()};
                cursor = this.database.query("part", new String[]{"partId"}, selection, selectionArgs, null, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    this.database.insert("part", "name", contentValues);
                } else {
                    this.database.update("part", contentValues, selection, selectionArgs);
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * A null source still opens the database but writes nothing.
     */
    public final void saveSource(SourceNugget sourceNugget) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                if (sourceNugget != null) {
                    String[] columns = new String[]{"sourceId"};
                    // LIKE matches without regard to ASCII case and treats % and _ in nameId as
                    // wildcards, so the lookup and the later update can hit more than one source
                    // row.
                    String selection = String.format(Locale.US, "%s LIKE ?", new Object[]{"nameId"});
                    String[] selectionArgs = new String[]{sourceNugget.nameId};
                    cursor = this.database.query("source", columns, selection, selectionArgs, null, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            sourceNugget.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                        }
                    }
                    // The first lookup cursor is closed here so the variable can be reused; if the
                    // insert path does not run, the finally block closes the same cursor a second
                    // time.
                    cursor.close();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("nameId", sourceNugget.nameId);
                    contentValues.put("display", Integer.valueOf(sourceNugget.display ? 1 : 0));
                    contentValues.put("isLibrary", Integer.valueOf(sourceNugget.isLibrary ? 1 : 0));
                    contentValues.put("name", sourceNugget.name);
                    contentValues.put("description", sourceNugget.description);
                    contentValues.put("websiteUrl", sourceNugget.websiteUrl);
                    contentValues.put("bannerUrl", sourceNugget.bannerUrl);
                    contentValues.put("bannerPath", sourceNugget.bannerPath);
                    contentValues.put("visitDate", DateConverter.toDatabaseValue(sourceNugget.visitDate));
                    // sourceId stays as the caller set it when no row matched, so only a negative
                    // id leads to an insert; a non-negative id updates every row matching nameId.
                    if (sourceNugget.sourceId.intValue() >= 0) {
                        this.database.update("source", contentValues, selection, selectionArgs);
                    } else {
                        this.database.insert("source", "name", contentValues);
                        // read back the id assigned to the new row
                        cursor = this.database.query("source", columns, selection, selectionArgs, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            sourceNugget.sourceId = cursor.getInt(cursor.getColumnIndex("sourceId"));
                        }
                    }
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the row was removed.
     */
    public final void deleteDownload(Integer partId) {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"partId"});
                String partIdText = partId.toString();
                this.database.delete("download", selection, new String[]{partIdText});
            } catch (Exception e) {
                ErrorLogger.log(1082, e);
            }
        }
    }

    /**
     * Queues a download for the part, or re-queues it if one already exists.
     */
    public final void saveDownload(Integer mediaId, Integer partId) throws Exception {
        synchronized (this) {
            Cursor cursor = null;
            try {
                openWritableDatabase();
                // The order clause carries LIMIT 1, so only the download with the highest priority
                // is read.
                cursor = queryDownloads(null, null, "priority DESC LIMIT 1");
                // new downloads go after the one with the highest priority
                Integer priority = cursor != null && cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("priority")) + 1 : 0;
                // The priority cursor is closed before the variable is reused, so the finally
                // block only has to close the second query's cursor.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                ContentValues contentValues = new ContentValues();
                contentValues.put("partId", partId);
                contentValues.put("mediaId", mediaId);
                contentValues.put("priority", priority);
                String selection = String.format(Locale.US, "%s=?", new Object[]{"partId"});
                String[] selectionArgs = new String[]{partId.toString()};
                cursor = this.database.query("download", new String[]{"partId"}, selection, selectionArgs, null, null, null, null);
                // An entry for the same part is updated in place and gets the new top priority, so
                // re-saving a download moves it to the end of the queue.
                if (cursor == null || !cursor.moveToFirst()) {
                    this.database.insert("download", "priority", contentValues);
                } else {
                    this.database.update("download", contentValues, selection, selectionArgs);
                }
            } finally {
                closeQuietly(cursor);
            }
        }
    }

    public final void updateMediaDescription(Integer mediaId, String description) throws Exception {
        synchronized (this) {
            updateMediaColumn(mediaId, "description", description);
        }
    }

    /**
     * The column name goes into ContentValues as given, so it must name a real column of the media
     * table. A negative media id writes nothing.
     */
    public final void updateMediaColumn(Integer mediaId, String column, String value) throws Exception {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"mediaId"});
                String mediaIdText = mediaId.toString();
                ContentValues contentValues = new ContentValues();
                contentValues.put(column, value);
                if (mediaId.intValue() >= 0) {
                    this.database.update("media", contentValues, selection, new String[]{mediaIdText});
                }
            } finally {
                // No cursor is opened in this method, so there is nothing to close here.
                closeQuietly((Cursor) null);
            }
        }
    }

    /**
     * With permanently false, the row is kept and flagged deleted and unsynced; with true it is
     * removed at once. Errors are logged and not rethrown.
     */
    public final void deleteBookmark(Integer bookmarkId, boolean permanently) {
        synchronized (this) {
            try {
                openWritableDatabase();
                String selection = String.format(Locale.US, "%s=?", new Object[]{"bookmarkId"});
                String[] selectionArgs = new String[]{bookmarkId.toString()};
                if (permanently) {
                    this.database.delete("bookmark", selection, selectionArgs);
                } else {
                    // soft delete, left for the next sync to remove
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("isDeleted", Integer.valueOf(1));
                    contentValues.put("isSynced", Integer.valueOf(0));
                    this.database.update("bookmark", contentValues, selection, selectionArgs);
                }
            } catch (Exception e) {
                ErrorLogger.log(1079, e);
            }
        }
    }
}
