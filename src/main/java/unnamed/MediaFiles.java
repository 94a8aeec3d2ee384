package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;

/**
 * The files of a title: its folder, cover, thumbnail and banner, its chapter marks, and the
 * temporary files of an import.
 */
public final class MediaFiles {
    // The dictionary lookup's key and address format are kept encrypted in the app; their values
    // are not part of this source, so a lookup ends in its error path.
    public static final String LOOKUP_KEY_NAME = null;
    public static final String LOOKUP_KEY_VALUE = null;
    public static final String GENERIC_URL_FORMAT = null;

    // The player's position when no part is loaded.
    public static final int NO_POSITION = -1;

    /**
     * A key unique to a title in one format: its id and the format.
     */
    public static String buildMediaKey(String id, ContentFormat format) {
        // The format is joined by '|'. For example, id "42" in MP3 gives "42|MP3".
        return String.format("%s|%s", id, format.name());
    }

    /**
     * The title without a leading article, followed by the subtitle: "The Hobbit", "There and
     * Back Again" gives "Hobbit There and Back Again".
     */
    public static String buildSortTitle(String title, String subTitle) {
        // Removes only the first leading "the", "an" or "a" followed by a space, in any case. "A
        // Tale" gives "Tale", but "Anthem" is kept.
        String sortTitle = title.replaceFirst("^(?i)(the|an|a) ", "");

        if (subTitle != null && subTitle.length() > 0) {
            sortTitle = String.format("%s %s", sortTitle, subTitle);
        }

        // A null title throws. trim clears the outer spaces, so a title of only "The " gives an
        // empty result.
        return sortTitle.trim();
    }

    public static String getImageUrl(Media media, boolean thumbnail) {
        return thumbnail ? media.thumbnailUrl : media.coverUrl;
    }

    /**
     * Downloads url into destPath through a .tmp file. An existing file is kept unless overwrite
     * is set; an empty address or path does nothing. A failed download leaves no file and is
     * only logged, as images are not needed for a title to play.
     */
    public static void downloadFile(String url, String destPath, boolean overwrite) {
        if (url == null || url.length() == 0 || destPath == null || destPath.length() == 0) {
            return;
        }

        File dest = new File(destPath);

        if (dest.exists() && !overwrite) {
            return;
        }

        // Writing to .tmp beside the target keeps a partial download from ever appearing under the
        // real name.
        File temp = new File(destPath + ".tmp");
        HttpURLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            input = conn.getInputStream();
            dest.getParentFile().mkdirs();
            output = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];

            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }

            // The stream is closed before the rename so every byte is written. Closing it again in
            // finally does nothing.
            output.close();
            // The old file is removed first, because renameTo can fail onto an existing file.
            dest.delete();

            // A failed rename is thrown into the catch so the .tmp file is removed.
            if (!temp.renameTo(dest)) {
                throw new Exception(destPath);
            }
        } catch (Exception e) {
            ErrorLogger.log(1064, e);
            temp.delete();
        } finally {
            StreamUtil.closeQuietly(output);
            StreamUtil.closeQuietly(input);
            ServiceBinder.disconnect(conn);
        }
    }

    /**
     * True when the storage of the title's folder has room for the parts not yet on it.
     */
    public static boolean hasFreeSpace(Media media) {
        // Counts only parts whose file is missing. A partly written file counts as present.
        long needed = 0;

        for (PartNugget part : media.parts) {
            if (!new File(part.fullPath).exists()) {
                needed += part.size;
            }
        }

        File folder = new File(media.mediaPath);

        // The folder may not exist yet, so the nearest existing ancestor's storage is measured.
        while (folder != null && !folder.exists()) {
            folder = folder.getParentFile();
        }

        // Needs strictly more free space than required. Returns false when no ancestor exists.
        return folder != null && folder.getUsableSpace() > needed;
    }

    public static void prepareFolder(Media media) {
        new File(media.mediaPath).mkdirs();
    }

    /**
     * A streaming part is never downloaded: it leaves the download queue and an empty file at its
     * path marks it as on the device.
     */
    public static void syncStreamingPart(PartNugget part, MediaDatabase db) throws Exception {
        // The part leaves the download queue before its marker file is made.
        db.deleteDownload(part.partId);
        File file = new File(part.fullPath);

        // An existing file is left untouched.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    /**
     * Removes what an import leaves behind: the saved .acsm and unfinished downloads in the cache.
     */
    public static void cleanTempFiles(Context context) {
        new File(AcsmHelper.getTempAcsmPath(context)).delete();
        // listFiles gives null when the cache folder cannot be listed. Only files directly inside
        // it are checked.
        File[] files = context.getCacheDir().listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".tmp")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Data of versions before 3.2.0.10: eBook positions were kept at a tenth of today's scale.
     */
    public static void migrate(MediaDatabase db) throws Exception {
        db.scaleEBookBookmarks();
    }

    /**
     * Saves the chapter marks of a title: those carried in each downloaded part's ID3 tag, or
     * one at the start of each part that carries none.
     */
    public static void createChapters(int mediaId, List<PartNugget> parts, MediaDatabase db) throws Exception {
        for (PartNugget part : parts) {
            List<BookmarkNugget> markers = null;
            String xml = readMarkerXml(part.fullPath);

            if (xml != null) {
                Document doc = XmlUtil.parseDocument(new ByteArrayInputStream(xml.getBytes("UTF-8")), false, false, false);
                markers = MediaHashes.parseMarkers(doc, part);
            }

            if (markers == null || markers.size() == 0) {
                BookmarkNugget marker = new BookmarkNugget();
                marker.mediaId = part.mediaId;
                marker.partId = part.partId;
                marker.partNumber = part.number;
                marker.partName = part.name;
                marker.name = part.name;
                marker.type = BookmarkType.MediaMarker;
                markers = Collections.singletonList(marker);
            }

            // Marks are saved one at a time. A failure partway leaves the earlier parts' marks
            // saved.
            for (BookmarkNugget marker : markers) {
                db.saveBookmark(marker);
            }
        }
    }

    /**
     * The <Markers> XML of an MP3's ID3v2 tag, or null when the file or the markers are missing.
     */
    private static String readMarkerXml(String path) {
        InputStream input = null;

        try {
            File file = new File(path);

            if (!file.exists()) {
                return null;
            }

            input = new FileInputStream(file);
            byte[] header = new byte[10];

            // A file shorter than 10 bytes, or one not starting with "ID3", has no tag to read.
            if (input.read(header) != 10 || header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
                return null;
            }

            // The tag size is stored in four bytes of seven bits each.
            int size = ((header[6] & 0x7f) << 21) | ((header[7] & 0x7f) << 14) | ((header[8] & 0x7f) << 7) | (header[9] & 0x7f);
            // For example, size bytes 00 00 02 01 give 2×128+1 = 257. The 10-byte header is not
            // counted. Up to 2^28−1 bytes are allocated at once.
            byte[] tag = new byte[size];
            int read = 0;

            // read can return fewer bytes than asked, so it loops. A file cut short stops at what
            // was read.
            while (read < size) {
                int count = input.read(tag, read, size - read);
                if (count < 0) {
                    break;
                }
                read += count;
            }

            String text = new String(tag, 0, read, "UTF-8");
            int start = text.indexOf("<Markers>");
            int end = text.indexOf("</Markers>");

            // Takes the first <Markers> to the first </Markers>. If either is missing, or they are
            // out of order, the result is null.
            return start >= 0 && end > start ? text.substring(start, end + "</Markers>".length()) : null;
        } catch (Exception e) {
            return null;
        } finally {
            StreamUtil.closeQuietly(input);
        }
    }

    /**
     * The dictionary address for a word in the given language, carrying the lookup key.
     */
    public static String buildWikiUrl(Context context, String keyName, String keyValue, String language, String word) throws Exception {
        // The format is decrypted with the package name. It takes the language and then the word,
        // both inserted without URL encoding.
        String url = String.format(RightsHelper.decryptContent(context.getPackageName(), GENERIC_URL_FORMAT), language, word);
        // The key pair is added after '&', so the format must already hold a query.
        return String.format("%s&%s=%s", url, keyName, keyValue);
    }
}
