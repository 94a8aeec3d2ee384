package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.epub.EpubBook;
import com.brivavan.mobile.android.epub.EpubContentItem;
import com.brivavan.mobile.android.epub.EpubResource;
import com.brivavan.mobile.android.epub.NavPoint;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ServerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * The service's EPUB work: an open EPUB fetched from a URL becomes a title on the bookshelf; an
 * EPUB fulfilled from an .acsm gets its cover; a title's book is opened and its chapters handed
 * to the reader.
 */
public final class EpubHelper {
    // The reader's address of the open book's files: CONTENT_PREFIX + a path inside the zip.
    public static final String CONTENT_PREFIX = "file:///epub/";
    // Put after CONTENT_PREFIX, asks for an image at full size instead of shrunk for the page.
    public static final String FULL_SIZE_MARKER = "_fullsize_/";

    /**
     * Downloads the EPUB at url into its own folder under mediaFolder and saves it as a
     * downloaded eBook titled, credited and covered from its package. A refused download throws
     * a ServerException; a file that is no EPUB throws a ZipException and leaves nothing.
     */
    public static Media importEpub(Context context, MediaDatabase db, String mediaFolder, String url,
                                   String userAgent, String cookies) throws Exception {
        // Downloaded into the cache first, and moved into the title's folder only after the whole
        // import has worked.
        File download = File.createTempFile("import", ".epub", context.getCacheDir());
        MediaNugget media = new MediaNugget();
        EpubBook book = new EpubBook(context, download);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            if (cookies != null) connection.setRequestProperty("Cookie", cookies);
            // Any status outside 2xx is refused.
            if (connection.getResponseCode() / 100 != 2) {
                throw new ServerException(String.format("%d %s", connection.getResponseCode(), connection.getResponseMessage()));
            }
            copy(connection.getInputStream(), new FileOutputStream(download));

            book.open(context, false);
            // The package identifier keys the title, or the URL when the package has none, so
            // importing the same book again finds the same title.
            media.odmId = book.identifier != null ? book.identifier : url;
            // Without a package title, the last part of the URL's path (such as "book.epub") is
            // used.
            media.title = book.title != null ? book.title : new File(new URL(url).getPath()).getName();
            media.sortTitle = MediaFiles.buildSortTitle(media.title, "");
            media.publisher = book.publisher;
            media.description = book.description;
            media.type = ContentType.eBook;
            media.format = ContentFormat.OpenEPUB;
            media.acquiredDate = new Date();
            media.rights = new RightsNugget();
            for (String name : book.creators) {
                CreatorNugget creator = new CreatorNugget();
                creator.name = name;
                creator.fileAs = name;
                creator.role = "Author";
                media.creators.add(creator);
            }

            // Reuses the folder of an earlier import with the same id if it still exists; an empty
            // path or a deleted folder gets a new one.
            media.mediaPath = db.getMediaPath(media.odmId);
            if (media.mediaPath.length() == 0 || !new File(media.mediaPath).exists()) {
                media.mediaPath = RightsHelper.createCacheDir(context, mediaFolder, media.sortTitle);
            }
            media.imageFileName = String.format("%s.jpg", RightsHelper.sanitizeFileName(media.sortTitle));
            media.thumbnailFileName = String.format("%s_thumb.jpg", RightsHelper.sanitizeFileName(media.sortTitle));
            saveCover(book, media);

            PartNugget part = new PartNugget();
            part.number = 1;
            part.name = media.title;
            part.url = url;
            // mediaPath is joined without a separator here and in saveCover, so it must end with
            // one.
            part.fullPath = media.mediaPath + String.format("%s-Part01.epub", RightsHelper.sanitizeFileName(media.sortTitle));
            part.size = (int) download.length();
            part.downloadState = DownloadState.Downloaded;
            media.parts.add(part);
        } catch (Exception e) {
            // Only the temporary download is removed before the error is passed on.
            download.delete();
            throw e;
        } finally {
            // Closed in every case, before the download is moved.
            book.close();
        }

        PartNugget part = media.parts.get(0);
        // renameTo fails when the cache and the media folder are on different file systems; the
        // file is then copied and the download deleted.
        if (!download.renameTo(new File(part.fullPath))) {
            copy(new FileInputStream(download), new FileOutputStream(part.fullPath));
            download.delete();
        }
        // Saved only once the book file is in its place.
        db.saveMedia(media);
        return media;
    }

    /**
     * After fulfilment: the cover of the fulfilled EPUB at path goes into the title's folder.
     */
    public static void processAdobeEpub(Context context, MediaDatabase db, String mediaFolder, String path,
                                        Media media, AccountCredentials credentials) throws Exception {
        File file = new File(path);
        // A missing file is not an error: nothing happens.
        if (!file.exists()) return;

        EpubBook book = new AdobeEpubHandler(context, file, credentials);
        try {
            book.open(context, false);
            saveCover(book, media);
        } finally {
            book.close();
        }
    }

    /**
     * Opens the book of a downloaded eBook title; a protected one (fulfilled from an .acsm) with
     * the given credentials, or else those of the activated account.
     */
    public static EpubBook openBook(Context context, int mediaId, MediaDatabase db, AccountCredentials credentials) throws Exception {
        MediaNugget media = db.getMedia(mediaId);
        // The book is always the file of the first part.
        File file = new File(db.getParts(mediaId).get(0).fullPath);
        // Only AdobeEPUB titles get the decrypting handler. Without given credentials the stored
        // activation is used, which may be null.
        EpubBook book = media.format == ContentFormat.AdobeEPUB
                ? new AdobeEpubHandler(context, file, credentials != null ? credentials : ActivationStore.loadCredentials(context))
                : new EpubBook(context, file);
        book.mediaId = mediaId;
        book.open(context);
        return book;
    }

    // The XHTML of the spine item at position.
    public static String getSpineContent(Context context, EpubBook book, int position) throws Exception {
        // The chapter is decoded as UTF-8, whatever encoding it declares.
        return new String(book.readResource(book.getResourceById(book.spine.get(position))), "UTF-8");
    }

    /**
     * The chapter at the bookmark's spine index, else the one the table-of-contents entry points
     * into (at its anchor), else the one at spine index part; null past the book's last chapter.
     */
    public static EpubContentItem getContentItem(Context context, EpubBook book, int mediaId, BookmarkNugget bookmark,
                                                 NavPoint location, int part) throws Exception {
        EpubContentItem item = new EpubContentItem();
        item.spineIndex = part;
        if (bookmark != null) {
            // A bookmark wins over a contents entry, and its partNumber is used directly as the
            // spine index.
            item.spineIndex = bookmark.partNumber;
        } else if (location != null) {
            EpubResource target = book.getResource(location.src);
            // An entry whose file is unknown or not in the spine opens chapter 0.
            item.spineIndex = target != null ? Math.max(0, book.spine.indexOf(target.id)) : 0;
            item.anchor = location.getAnchor();
        }
        // A bookmark or part outside the spine also ends here and gives null.
        if (item.spineIndex < 0 || item.spineIndex >= book.spine.size()) {
            return null;
        }

        item.mediaId = mediaId;
        item.path = book.getResourceById(book.spine.get(item.spineIndex)).path;
        item.content = getSpineContent(context, book, item.spineIndex);
        // The title of the last contents entry that starts in this chapter or before it.
        item.title = book.title;
        // Starts at -1 so an entry in chapter 0 still counts.
        int titleIndex = -1;
        for (NavPoint point : book.navPoints) {
            EpubResource target = book.getResource(point.src);
            int index = target != null ? book.spine.indexOf(target.id) : -1;
            // Strictly greater: of several entries in one chapter the first keeps the title, and
            // entries outside the spine (-1) never match.
            if (index > titleIndex && index <= item.spineIndex) {
                titleIndex = index;
                item.title = point.title;
            }
        }
        return item;
    }

    public static float getProgress(EpubBook book, BookmarkNugget bookmark) {
        return ProgressCalculator.getPercent(book, bookmark);
    }

    // The book's cover image, when it has one, as the title's cover and thumbnail.
    private static void saveCover(EpubBook book, Media media) throws Exception {
        // Without a cover no image file is written, but the file names stay set.
        if (book.cover == null) return;
        byte[] image = book.readResource(book.cover);
        // The same bytes serve as cover and thumbnail; nothing is shrunk here.
        for (String name : new String[] { media.imageFileName, media.thumbnailFileName }) {
            OutputStream out = new FileOutputStream(media.mediaPath + name);
            try {
                out.write(image);
            } finally {
                out.close();
            }
        }
    }

    /**
     * Closes both streams in every case, so callers must not use them afterwards.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            StreamUtil.closeQuietly(in);
            out.close();
        }
    }
}
