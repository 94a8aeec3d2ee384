/*
 * Builds a Media record from an XML order document, read over HTTP or from a local file, then
 * prepares local storage, downloads artwork and saves the record. loadMedia is the entry point.
 * openDocument parses the XML. parseMedia walks the root media element and calls parseMediaInfo,
 * parseParts and one of the two rights parsers. loadMedia then resolves the folder path against
 * the database and cache. Most helpers swallow their own errors and fall back to empty strings,
 * zero or partly filled objects, while parseMedia lets format, license and host-lookup failures
 * through and wraps the rest as MediaException. The class keeps no fields, so all state travels in
 * the Document and Media objects passed between its static methods.
 */
package unnamed;

import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.DocumentException;
import com.brivavan.mobile.android.mediaconsole.framework.LicenseException;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaException;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import com.brivavan.mobile.android.mediaconsole.framework.UnsupportedFormatException;
import com.brivavan.mobile.android.ooyala.ErrorMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class MediaHashes {
    /**
     * Runs the whole import in order: parse, resolve the storage folder, download cover art and
     * source banner, then store the record. Any exception thrown by these steps propagates to the
     * caller, and saveMedia on the last step runs only if nothing before it threw.
     */
    public static Media loadMedia(Context context, String filePath, UUID omc, MediaDatabase
            db, String userIdentifier, String storageBasePath, String userAgent) throws
            Exception {
        Document document = openDocument(filePath, userAgent);
        Media media = parseMedia(context, document, omc);
        // If the database gives an empty path, or one whose folder no longer exists, the check
        // further down replaces it with a fresh cache folder.
        media.mediaPath = db.getMediaPath(media.odmId);

        // A record flagged as deleted loses its old folder and files. If that folder is already
        // gone, the path is left as is and the existence check below still replaces it.
        if (db.isDeleted(media.odmId)) {
            File mediaFolder = new File(media.mediaPath);

            if (mediaFolder.exists()) {
                FileUtil.deleteRecursive(mediaFolder);
                media.mediaPath = "";
            }
        }

        // Example: an empty stored path, or one pointing at a removed folder, gets a new cache
        // folder built from the user identifier and the sort title, which parseMedia has filled in
        // when the document gave none.
        if (media.mediaPath.length() == 0 || (!(new File(media.mediaPath)).exists())) {
            media.mediaPath = RightsHelper.createCacheDir(context, userIdentifier, media
                    .sortTitle);
        }

        // fullPath is plain concatenation, so mediaPath must already end with a path separator for
        // part files to land inside the folder.
        for (PartNugget part : media.parts) {
            part.fullPath = media.mediaPath + part.fileName;
        }

        // The true and false arguments to getImageUrl pair with thumbnailFileName and
        // imageFileName respectively, so the thumbnail is fetched first and the full cover second.
        String mediaUrl = MediaFiles.getImageUrl(media, true);
        String destPath = media.mediaPath + media.thumbnailFileName;
        MediaFiles.downloadFile(mediaUrl, destPath, false);
        mediaUrl = MediaFiles.getImageUrl(media, false);
        destPath = media.mediaPath + media.imageFileName;
        MediaFiles.downloadFile(mediaUrl, destPath, true);
        // When the source has no banner URL, buildSourcePath returns an empty string and the
        // download below receives empty arguments.
        media.source.bannerPath = buildSourcePath(media.source, storageBasePath);
        MediaFiles.downloadFile(media.source.bannerUrl, media.source.bannerPath, false);
        // The id returned by saveMedia becomes the local mediaId, so the returned object is
        // complete only after this line.
        media.mediaId = db.saveMedia(media);
        return media;
    }

    /**
     * Reads the first root media element into a new Media, rejects formats other than MP3 and MP4,
     * and obtains a license or playback token on the way. The uuid is passed as a string only to
     * the license fetch for downloadable content. If the document has no such element, an empty
     * Media is returned without error.
     */
    private static Media parseMedia(Context context, Document document, UUID uuid) throws
            UnsupportedFormatException, LicenseException, MediaException,
            UnknownHostException {
        Media media = new Media();

        try {
            NodeList node = document.getElementsByTagName("OverDriveMedia");
            String data = "";
            Node odmNode;
            // Defaults to the current time, so a missing or empty AcquiredDate records the moment
            // of import.
            Date acqDate = new Date();

            if (node.getLength() > 0) {
                odmNode = node.item(0);

                // A first match that is not an element node is skipped entirely, which also
                // returns the empty Media.
                if (odmNode.getNodeType() == Node.ELEMENT_NODE) {
                    media.odmId = XmlUtil.getAttribute(odmNode, "id");
                    data = XmlUtil.getChildText(odmNode, "AcquiredDate");
                    if (data.length() > 0) {
                        acqDate = DateParser.parse(data);
                    }
                    media.acquiredDate = acqDate;

                    // Sets type and format first, and the support check below depends on them.
                    parseMediaInfo(odmNode, media); //Includes URLs

                    boolean supported = false;

                    // Only MP3 and MP4 pass. setFormatFromContentType yields them just for MP3
                    // audiobooks, MP3 music and streaming video.
                    switch (media.format) {
                        case MP3:
                        case MP4:
                            supported = true;
                            break;
                    }

                    // Example: content type "Audio Book" maps to WMA, so the message is the
                    // unsupported_format text filled with "WMA" and "Audiobook", and the label is
                    // "WMA Audiobook". An unrecognised type gets the generic unsupported_type text
                    // instead.
                    if (!supported) {
                        if (media.format == ContentFormat.UnsupportedFormat) {
                            data = context.getString(R.string.unsupported_type);
                        } else {
                            data = String.format(context.getResources().getString(R
                                    .string.unsupported_format), media.format.name(),
                                    media.type.name());
                        }

                        String label = String.format("%s %s", media.format.name(), media.type.name());
                        throw new UnsupportedFormatException(data, media.odmId, media.title, label);
                    }

                    // The plain-element branch of parseMediaInfo never reads SortTitle, so for
                    // those documents this fallback builds it from title and subtitle.
                    if (media.sortTitle == null || media.sortTitle.length() == 0) {
                        media.sortTitle = MediaFiles.buildSortTitle(media.title, media
                                .subTitle);
                    }

                    // Both artwork names derive from the sort title, so they must be set after the
                    // fallback above. loadMedia later joins them to the media folder path.
                    media.imageFileName = String.format("%s.jpg", RightsHelper.sanitizeFileName(media.sortTitle));
                    media.thumbnailFileName = String.format("%s_thumb.jpg", RightsHelper.sanitizeFileName(media.sortTitle));
                    media.mediaKey = MediaFiles.buildMediaKey(media.odmId, media.format);
                    media.transactionId = XmlUtil.getChildText(odmNode, "TransactionID");

                    // parseParts reads media.type and media.title, so it has to run after
                    // parseMediaInfo.
                    parseParts(document, media);

                    SourceNugget source = new SourceNugget();

                    // Source problems are not fatal. Any exception here is swallowed, and
                    // media.source then keeps whatever value Media started with.
                    try {
                        NodeList sourceNode = document.getElementsByTagName("Source");

                        if (sourceNode.getLength() > 0) {
                            data = XmlUtil.getAttribute(sourceNode.item(0), "id");
                            // The id is lower-cased before the prefix test, so the in-app prefix
                            // matches in any letter case.
                            boolean inApp = data.toLowerCase(Locale.US).startsWith("omcinapp-");

                            if (!inApp) {
                                source = SourceLookup.find(data);
                            }

                            // The document's own Source fields are used when the id is in-app,
                            // when the lookup gives no name id, or when it gives the generic name
                            // compared here. Otherwise the looked-up source is kept as returned.
                            if (inApp || source.nameId == null || source.nameId
                                    .equalsIgnoreCase("OverDrive")) {
                                source = new SourceNugget();
                                source.nameId = data;
                                source.inApp = inApp;
                                source.fromDocument = true;

                                source.name = XmlUtil.getChildText(sourceNode.item(0),
                                        "Name");
                                source.websiteUrl = XmlUtil.getChildText(sourceNode.item(0),
                                        "WebsiteUrl");
                                source.bannerUrl = XmlUtil.getChildText(sourceNode.item(0),
                                        "BannerUrl");
                            }
                        }

                        media.source = source;
                    } catch (Exception ignored) {
                    }

                    media.rights = new RightsNugget();

                    // Downloadable content carries DRM rights and a license, while streaming video
                    // carries watch rights and a token request. notifyUrl and
                    // licenseAcquisitionUrl are filled from different elements in each branch.
                    if (media.type != ContentType.VideoStreaming) {
                        media.rights = parseDrmRights(document);
                        media.rights.transactionId = XmlUtil.getChildText(odmNode,
                                "TransactionID");
                        media.rights.notifyUrl = XmlUtil.getChildText(odmNode,
                                "DownloadSuccessURL");
                        media.rights.earlyReturnUrl = XmlUtil.getChildText(odmNode,
                                "EarlyReturnURL");
                        media.rights.licenseAcquisitionUrl = XmlUtil.getChildText(odmNode,
                                "AcquisitionUrl");

                        // Without an acquisition URL no license is fetched and the field keeps its
                        // default. A URL that yields an empty license aborts the import with a
                        // LicenseException.
                        if (media.rights.licenseAcquisitionUrl.length() > 0) {
                            media.rights.license = RightsHelper.fetchLicense(context, media, uuid.toString());

                            if (media.rights.license.length() == 0) {
                                throw new LicenseException(context.getString(R.string
                                        .license_failed));
                            }
                        }
                    } else {
                        // Streaming rights come from the same DrmInfo element, but through the
                        // watch-specific element names.
                        media.rights = parseWatchRights(document);
                        media.rights.transactionId = XmlUtil.getChildText(odmNode,
                                "TransactionID");
                        media.rights.earlyReturnUrl = XmlUtil.getChildText(odmNode,
                                "EarlyReturnURL");
                        media.rights.notifyUrl = XmlUtil.getChildText(odmNode,
                                "AcquisitionCheckURL");
                        media.rights.licenseAcquisitionUrl = XmlUtil.getChildText(odmNode,
                                "GetTokenURL");

                        // For streaming, the license field holds a JSON object of the acquisition,
                        // user and VUID ids rather than a license text.
                        JSONObject json = new JSONObject();
                        json.put("AcquisitionID", XmlUtil.getChildText(odmNode, "AcquisitionID"));
                        json.put("UserID", XmlUtil.getChildText(odmNode, "UserID"));
                        json.put("VUID", XmlUtil.getChildText(odmNode, "VUID"));
                        media.rights.license = json.toString();

                        // An errorCode in the token reply becomes a LicenseException with its
                        // mapped message. Otherwise newExpirationDate is read as seconds, possibly
                        // fractional, and stored as milliseconds, so "2.5" becomes a Date 2500 ms
                        // after the epoch.
                        if (media.rights.licenseAcquisitionUrl.length() > 0) {
                            JSONObject result = ErrorMessages.requestToken(context, media, "", false);

                            if (result.has("errorCode")) {
                                throw new LicenseException(ErrorMessages.getMessage(result));
                            } else if (result.has("newExpirationDate")) {
                                float expSecs = Float.parseFloat(result.getString("newExpirationDate"));
                                media.expirationDate = new Date((long)(expSecs * 1000));
                            }
                        }
                    }
                }
            }
        } catch (UnsupportedFormatException ex) {
            // Three exception types reach the caller unchanged. Every other failure, including
            // JSON and runtime errors, is rewrapped as MediaException that keeps only its message.
            throw ex;
        } catch (LicenseException ex) {
            throw ex;
        } catch (UnknownHostException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new MediaException(ex.getMessage());
        }

        return media;
    }

    /**
     * Copies the first DrmInfo element's permission values into a new RightsNugget. Missing or
     * non-numeric numbers become 0 through getIntValue. With no DrmInfo element, the returned
     * object holds only RightsNugget defaults, and any exception returns the rights filled so far.
     */
    private static RightsNugget parseDrmRights(Document document) {
        RightsNugget rights = new RightsNugget();

        try {
            NodeList node = document.getElementsByTagName("DrmInfo");

            if (node.getLength() > 0) {
                rights.burnToCD = getIntValue(node.item(0),
                        "BurnToCD");
                rights.burnToCDCount = getIntValue(node.item(0),
                        "BurnToCDCount");
                rights.playOnPC = getIntValue(node.item(0),
                        "PlayOnPC");
                rights.playOnPCCount = getIntValue(node.item(0),
                        "PlayOnPCCount");
                rights.playOnPM = getIntValue(node.item(0),
                        "PlayOnPM");
                rights.transferToSDMI = getIntValue(node.item(0),
                        "TransferToSDMI");
                rights.transferToNonSDMI = getIntValue(node.item(0),
                        "TransferToNonSDMI");
                rights.transferCount = getIntValue(node.item(0),
                        "TransferCount");
                rights.hash = XmlUtil.getChildText(node.item(0),
                        "Hash");
                rights.hash2 = XmlUtil.getChildText(node.item(0),
                        "Hash2");
                rights.isConvertToAppleDevice = getIntValue(node.item(0),
                        "isConvertToAppleDevice");
                rights.isCollaborativePlay = getIntValue(node.item(0),
                        "isCollaborativePlay");
                rights.isPublicPerformance = getIntValue(node.item(0),
                        "isPublicPerformance");

                String expiry = XmlUtil.getChildText(node.item
                        (0), "ExpirationDate");

                if (expiry.length() > 0) {
                    // The trailing Z is a literal, so the text is read as UTC only through the GMT
                    // zone set next. Fractional seconds or numeric offsets fail to parse, leaving
                    // expirationDate unset while the fields above are kept.
                    SimpleDateFormat fmt = new SimpleDateFormat
                            ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                    rights.expirationDate = fmt.parse(expiry);
                }
            }
        } catch (Throwable ignored) {
        }

        return rights;
    }

    /**
     * Reads a child element as an Integer and returns 0 when it is empty or not a whole decimal
     * number. For example "3" gives 3, while "" gives 0, and "3.0" gives 0 after printing the
     * stack trace.
     */
    private static Integer getIntValue(Node odmNode, String name) {
        Integer value = 0;

        try {
            String data = XmlUtil.getChildText(odmNode, name);
            if (data.length() > 0) {
                value = Integer.valueOf(data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return value;
    }

    /**
     * Builds the local banner path as directory, then source name id, then the URL's extension,
     * with slashes and backslashes in both turned into underscores. The extension is everything
     * from the last dot of the whole URL. Example: dir "/banners/", nameId "a/b" and a URL ending
     * "logo.png" give "/banners/a_b.png". The directory is joined without a separator, a null
     * source or empty banner URL yields "", and a null name id is written as "null".
     */
    public static String buildSourcePath(SourceNugget source, String dir) {
        String filePath = "";

        if (source != null && source.bannerUrl.length() > 0) {
            String ext = source.bannerUrl.substring(source.bannerUrl.lastIndexOf("."));
            filePath = String.format("%s%s%s", dir, stripSeparators(String.valueOf(source.nameId)),
                    stripSeparators(ext));
        }

        return filePath;
    }

    private static String stripSeparators(String value) {
        return value.replace('/', '_').replace('\\', '_');
    }

    /**
     * Returns the raw text after the first opening tag of the element up to the last matching
     * closing tag, or "" when there is none. A space is allowed after the name, so attributes stay
     * in the result: "<Creators x="1"><Creator>" with content yields text starting x="1">. The
     * greedy match spans repeated elements, and the name goes into the pattern unescaped.
     */
    public static String extractElement(String input, String element) {
        String extract = "";

        String expr = "(?<=<" + element + "[ >])[\\s\\S]*(?=</" + element + ">)";
        Pattern p = Pattern.compile(expr);
        Matcher m = p.matcher(input);

        if (m.find()) {
            extract = m.group();
        }

        return extract;
    }

    /**
     * Parses creator markup taken from the raw CDATA text by splitting on closing tags and reading
     * each piece with regular expressions. A piece without a space-preceded role attribute is
     * skipped. Example: <Creator role="Author" file-as="Doe, Jane">Jane Doe gives role "Author",
     * fileAs "Doe, Jane" and name "Jane Doe", each decoded. The name is taken from the first ">"
     * to the end of that line.
     */
    private static List<CreatorNugget> parseCreators(String list) {
        List<CreatorNugget> creators = new ArrayList<CreatorNugget>();

        try {
            String[] items = list.split("</Creator>");

            for (String item : items) {
                item = item.trim();
                Pattern p = Pattern.compile("(?<= role=\").+?(?=\".*)");
                Matcher m = p.matcher(item);

                if (m.find()) {
                    CreatorNugget creator = new CreatorNugget();
                    creator.role = ConnectionCheck.decode(m.group()).toString();

                    p = Pattern.compile("(?<= file-as=\").+?(?=\".*)");
                    m = p.matcher(item);

                    if (m.find()) {
                        creator.fileAs = ConnectionCheck.decode(m.group()).toString();
                    }

                    p = Pattern.compile("(?<=>).*");
                    m = p.matcher(item);

                    if (m.find()) {
                        creator.name = ConnectionCheck.decode(m.group()).toString();
                    }

                    creators.add(creator);
                }
            }
        } catch (Exception ignored) {
        }

        return creators;
    }

    /**
     * Turns every Marker element in the document into a media-marker bookmark tied to the one
     * given part. Time text loses everything from its last dot and is then read as m:ss or
     * h:mm:ss, so "1:02:03.5" gives 3723 seconds, stored as 3723000 ms. Any exception in the loop
     * discards the list and surfaces as MediaException.
     */
    public static List<BookmarkNugget> parseMarkers(Document document, PartNugget part)
            throws MediaException {
        List<BookmarkNugget> markers = new ArrayList<BookmarkNugget>();

        try {
            NodeList node = document.getElementsByTagName("Marker");

            if (node.getLength() > 0) {
                for (int i = 0; i < node.getLength(); i++) {
                    BookmarkNugget marker = new BookmarkNugget();
                    marker.mediaId = part.mediaId;
                    marker.partId = part.partId;
                    marker.partNumber = part.number;
                    marker.partName = part.name;

                    marker.name = XmlUtil.getChildText(node.item(i), "Name").trim();
                    marker.type = BookmarkType.MediaMarker;

                    String data = XmlUtil.getChildText(node.item(i), "Time");

                    if (data.contains(".")) {
                        data = data.substring(0, data.lastIndexOf("."));
                    }

                    marker.position = parseDurationSeconds(data) * 1000;
                    markers.add(marker);
                }
            }
        } catch (Exception ex) {
            throw new MediaException(ex.getMessage());
        }

        return markers;
    }

    /**
     * Maps the content type text to a type and format by exact, case-sensitive comparison. Any
     * other text, including a different case or spacing, gives the unsupported pair. A null
     * argument throws NullPointerException, which the only caller, parseMediaInfo, swallows.
     */
    private static void setFormatFromContentType(Media media, String contentType) {
        if (contentType.equals("MP3 Audio Book") || contentType.equals("MP3 Audiobook")) {
            media.type = ContentType.Audiobook;
            media.format = ContentFormat.MP3;
        } else if (contentType.equals("StreamingVideo")) {
            media.type = ContentType.VideoStreaming;
            media.format = ContentFormat.MP4;
        } else if (contentType.equals("MP3 Music")) {
            media.type = ContentType.Music;
            media.format = ContentFormat.MP3;
        } else if (contentType.equals("Audio Book")) {
            media.type = ContentType.Audiobook;
            media.format = ContentFormat.WMA;
        } else if (contentType.equals("Music")) {
            media.type = ContentType.Music;
            media.format = ContentFormat.WMA;
        } else if (contentType.equals("Mobile Video")) {
            media.type = ContentType.VideoMobile;
            media.format = ContentFormat.WMV;
        } else if (contentType.equals("Video")) {
            media.type = ContentType.VideoStandard;
            media.format = ContentFormat.WMV;
        } else {
            media.type = ContentType.UnsupportedType;
            media.format = ContentFormat.UnsupportedFormat;
        }
    }

    /**
     * Builds the part list from Part elements. It uses the base URL of the last Protocol element
     * whose method is download and that has a baseurl, or "" if none qualifies. Part elements are
     * read only when at least one Protocol element exists, and with none, media.parts becomes an
     * empty list.
     */
    private static void parseParts(Document document, Media media) {
        List<PartNugget> parts = new ArrayList<PartNugget>();
        String baseUrl = "";
        String format = OmcApplication.getInstance().getString(R.string.book_part_format);
        NodeList protocols = document.getElementsByTagName("Protocol");

        if (protocols.getLength() > 0) {
            for (int i = 0; i < protocols.getLength(); i++) {
                Element element = (Element) protocols.item(i);

                if (element != null && element.hasAttribute("method") &&
                        element.getAttribute("method").equals("download") && element.hasAttribute("baseurl")) {
                    baseUrl = element.getAttribute("baseurl");

                    // The trailing slash lets the part URL below be formed by plain concatenation.
                    if (!baseUrl.endsWith("/")) {
                        baseUrl += "/";
                    }
                }
            }

            NodeList node = document.getElementsByTagName("Part");

            if (node.getLength() > 0) {
                for (int i = 0; i < node.getLength(); i++) {
                    PartNugget part = new PartNugget();
                    // A missing or non-numeric number attribute throws here, outside the inner
                    // try, and reaches the caller of parseMedia as MediaException.
                    part.number = Integer.valueOf(XmlUtil.getAttribute(node.item(i),
                            "number"));
                    String fileName = XmlUtil.getAttribute(node.item(i),
                            "filename");

                    // Keeps only the last path segment for the local name, checking backslashes
                    // before forward slashes, so "disc1\track01.mp3" gives "track01.mp3".
                    if (fileName.contains("\\")) {
                        String[] file = fileName.split("\\\\");
                        part.fileName = file[file.length - 1];
                    } else if (fileName.contains("/")) {
                        String[] file = fileName.split("/");
                        part.fileName = file[file.length - 1];
                    } else {
                        part.fileName = fileName;
                    }

                    part.name = String.format(format, part.number);
                    // Duration uses the same m:ss or h:mm:ss reading as markers, with the same 0
                    // and 3600 fallbacks.
                    part.length = parseDurationSeconds(XmlUtil.getAttribute(node.item(i), "duration"));
                    // The URL uses the full filename attribute rather than the stripped name, with
                    // backslashes turned into slashes. Base ".../dl/" and "disc1\track01.mp3" give
                    // ".../dl/disc1/track01.mp3".
                    part.url = String.format("%s%s", baseUrl, fileName).replace("\\",
                            "/");

                    // Failures here are ignored. A bad filesize leaves size at its default and
                    // fileName as the stripped name, and the part is still added.
                    try {
                        if (!media.type.equals(ContentType.VideoStreaming)) {
                            part.size = Integer.valueOf(XmlUtil.getAttribute(node.item
                                    (i), "filesize"));
                            // Downloadable parts are renamed to the sanitized title, "-Part", a
                            // two-digit number and the original extension. Title "My Book", number
                            // 3 and "track01.mp3" give "My Book-Part03.mp3" when sanitizing leaves
                            // the title unchanged. A name with no dot makes substring throw, and
                            // the catch absorbs it.
                            part.fileName = String.format("%s-Part%02d%s", RightsHelper.sanitizeFileName
                                    (media.title), part.number, part.fileName.substring(part.fileName.lastIndexOf(".")));
                        } else {
                            // For streaming parts, size holds an HD flag: 1 when the hd attribute
                            // equals "true" in any case, otherwise 0.
                            part.size = XmlUtil.getAttribute(node.item(i),
                                    "hd").toLowerCase(Locale.US)
                                    .equals("true") ? 1 : 0;
                        }
                    } catch (Throwable ignored) {
                    }

                    parts.add(part);
                }
            }
        }

        // A streaming title with exactly one part shows the media title instead of the numbered
        // part label.
        if (media.type == ContentType.VideoStreaming && parts.size() == 1) {
            parts.get(0).name = media.title;
        }

        media.parts = parts;
    }

    /**
     * Fills type and format, descriptive text, artwork URLs and creators from the root element.
     * When it has a CDATA child, the first one is treated as embedded markup, searched with
     * extractElement and decoded. Otherwise the fields are read from child elements without
     * decoding. An exception anywhere silently stops the rest, leaving later fields at their Media
     * defaults.
     */
    private static void parseMediaInfo(Node odm, Media media) {
        try {
            Node cdata = null;
            String data;

            NodeList nodeList = odm.getChildNodes();

            for (int i = 0; i < nodeList.getLength(); i++) {
                if (nodeList.item(i).getNodeType() == Node.CDATA_SECTION_NODE) {
                    cdata = nodeList.item(i);
                    break;
                }
            }

            if (cdata != null) {
                data = ((CharacterData)cdata).getData();
            } else {
                data = "";
            }

            if (data.length() > 0) {
                setFormatFromContentType(media, extractElement(data, "ContentType"));
                media.title = ConnectionCheck.decode(extractElement(data, "Title")).toString();
                media.subTitle = ConnectionCheck.decode(extractElement(data, "SubTitle")).toString();
                media.series = ConnectionCheck.decode(extractElement(data, "Series")).toString();
                media.sortTitle = ConnectionCheck.decode(extractElement(data, "SortTitle")).toString();
                media.publisher = ConnectionCheck.decode(extractElement(data, "Publisher")).toString();
                media.thumbnailUrl = extractElement(data, "ThumbnailUrl");
                media.coverUrl = extractElement(data, "CoverUrl");
                media.description = ConnectionCheck.decode(extractElement(data, "Description")).toString();
                media.creators = parseCreators(extractElement(data, "Creators"));
            } else {
                setFormatFromContentType(media, XmlUtil.getChildText(odm, "ContentType"));
                media.title = XmlUtil.getChildText(odm,
                        "Title");
                media.subTitle = XmlUtil.getChildText(odm,
                        "SubTitle");
                media.series = XmlUtil.getChildText(odm,
                        "Series");
                media.publisher = XmlUtil.getChildText(odm,
                        "Publisher");
                media.description = XmlUtil.getChildText(odm,
                        "Description");
                media.thumbnailUrl = XmlUtil.getChildText(odm,
                        "ThumbnailUrl");
                media.coverUrl = XmlUtil.getChildText(odm,
                        "CoverUrl");

                List<CreatorNugget> creators = new ArrayList<CreatorNugget>();
                Element odmElement = (Element)odm;

                NodeList node = odmElement.getElementsByTagName("Creator");

                if (node.getLength() > 0) {
                    for (int i = 0; i < node.getLength(); i++) {
                        CreatorNugget creator = new CreatorNugget();
                        // The name is the value of the Creator's first child node. An empty
                        // Creator element has none, so this throws and media.creators is never
                        // assigned.
                        creator.name = node.item(i).getChildNodes
                                ().item(0).getNodeValue();

                        creator.fileAs = XmlUtil.getAttribute(node.item(i),
                                "file-as");
                        creator.role = XmlUtil.getAttribute(node.item(i),
                                "role");
                        creators.add(creator);
                    }
                }

                media.creators = creators;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads streaming watch permissions from the first DrmInfo element and defaults missing
     * numbers to 0, as parseDrmRights does. WatchExpirationHours is kept as raw text, and Hash3 is
     * stored in the hash field.
     */
    private static RightsNugget parseWatchRights(Document document) {
        RightsNugget rights = new RightsNugget();

        try {
            NodeList node = document.getElementsByTagName("DrmInfo");

            if (node.getLength() > 0) {
                rights.watchExp = getIntValue(node.item(0),
                        "WatchExpiration");
                rights.watchExpHours = XmlUtil.getChildText(node.item(0),
                        "WatchExpirationHours");
                // Watch rights are stored in DRM-named fields, for example ViewOnBrowser goes to
                // playOnPC and DRMType goes to playOnPCCount, so readers must know the content
                // type.
                rights.playOnPC = getIntValue(node.item(0),
                        "ViewOnBrowser");
                rights.playOnPCCount = getIntValue(node.item(0),
                        "DRMType");
                rights.transferToSDMI = getIntValue(node.item(0),
                        "ViewOnApp");
                rights.transferToNonSDMI = getIntValue(node.item(0),
                        "ViewOnSetTop");
                rights.hash = XmlUtil.getChildText(node.item(0),
                        "Hash3");
                rights.isPublicPerformance = getIntValue(node.item(0),
                        "PublicPerformance");

                String data = XmlUtil.getChildText(node.item(0),
                        "ExpirationDate");

                // Uses the same literal-Z UTC pattern as parseDrmRights, so a parse failure leaves
                // expirationDate unset and keeps the fields already read.
                if (data.length() > 0) {
                    SimpleDateFormat fmt = new SimpleDateFormat
                            ("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                    rights.expirationDate = fmt.parse(data);
                }
            }
        } catch (Exception ignored) {
        }

        return rights;
    }

    /**
     * Converts "m:ss" or "h:mm:ss" text into whole seconds, so "05:30" gives 330 and "1:00:00"
     * gives 3600. Text with one part or more than three parts gives 0. A non-numeric field or a
     * null argument gives the fallback of 3600.
     */
    private static Integer parseDurationSeconds(String duration) {
        int seconds = 0;

        try {
            String[] parts = duration.split(":");

            if (parts.length == 2) {
                seconds = Integer.valueOf(parts[0]) * 60 + Integer
                        .valueOf(parts[1]);
            } else if (parts.length == 3) {
                seconds = Integer.valueOf(parts[0]) * 60 * 60 + Integer
                        .valueOf(parts[1]) * 60 + Integer
                        .valueOf(parts[2]);
            }
        } catch (Throwable ignored) {
            seconds = 3600;
        }

        return seconds;
    }

    /**
     * Opens the order document from any path starting with http, which covers https, or from a
     * local file otherwise, and parses it with the three XmlUtil flags false. Non-empty error text
     * from ErrorLogger for the response aborts before the body is read. DocumentException passes
     * through and any other failure becomes MediaException. The finally block closes the stream
     * after parsing has consumed it.
     */
    private static Document openDocument(String xmlPath, String userAgent) throws
            MediaException, DocumentException {
        InputStream input = null;

        try {
            if (xmlPath.startsWith("http")) {
                URL url = new URL(xmlPath);
                HttpURLConnection client = (HttpURLConnection)url.openConnection();

                if (userAgent != null) {
                    client.setRequestProperty("User-Agent", userAgent);
                }

                client.connect();
                String error = ErrorLogger.getError(client);

                if (error.length() > 0) {
                    throw new Exception(error);
                }

                input = client.getInputStream();
            } else {
                input = new FileInputStream(new File(xmlPath));
            }

            return XmlUtil.parseDocument(input, false, false, false);
        } catch (DocumentException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new MediaException(ex.getMessage());
        } finally {
            StreamUtil.closeQuietly(input);
        }
    }
}
