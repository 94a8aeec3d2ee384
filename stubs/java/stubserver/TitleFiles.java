/*
 * Stand-in title files of the library service (not real titles), built in code from the catalogue
 * data: the .odm document that the app's MediaHashes reads, MP3 parts (silent MPEG frames with the
 * part's chapter markers in an ID3 TXXX frame named "MediaMarkers"), EPUB books made from the
 * catalogue's chapters and a damaged copy of one, the .acsm fulfilment token of a protected EPUB, and
 * plain solid-colour PNG covers, thumbnails, banners and figures.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class TitleFiles {
    private TitleFiles() {
    }

    static String partName(int index) {
        return String.format("Part%02d.mp3", index + 1);
    }

    private static void el(StringBuilder x, String name, Object value) {
        x.append('<').append(name).append('>').append(StubServer.esc(String.valueOf(value))).append("</").append(name).append(">\n");
    }

    /** The .odm of a checkout: metadata, rights, parts and the lending library. */
    static String odm(String base, Catalogue.Title t, Catalogue.Library lib, Catalogue.Checkout c) {
        boolean video = t.type.equals("video");
        String site = base + "/library/" + lib.key;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        x.append("<OverDriveMedia id=\"").append(t.id).append("\">\n");
        el(x, "ContentType", video ? "StreamingVideo" : "MP3 Audiobook");
        el(x, "Title", t.name);
        el(x, "SubTitle", t.subtitle);
        el(x, "Series", t.series);
        el(x, "Publisher", t.publisher);
        el(x, "Description", t.description);
        el(x, "ThumbnailUrl", base + "/images/" + t.id + "/thumb.png");
        el(x, "CoverUrl", base + "/images/" + t.id + "/cover.png");
        x.append("<Creators>\n");
        for (Catalogue.Creator cr : t.creators) {
            x.append("<Creator role=\"").append(StubServer.esc(cr.role)).append("\" file-as=\"").append(StubServer.esc(cr.fileAs))
                    .append("\">").append(StubServer.esc(cr.name)).append("</Creator>\n");
        }
        x.append("</Creators>\n");
        el(x, "AcquiredDate", StubServer.iso(c.date));
        el(x, "TransactionID", c.id);
        el(x, "EarlyReturnURL", site + "/return/" + c.id);
        String expires = StubServer.iso(c.date + Catalogue.LOAN_MILLIS);
        String drm;
        if (video) {
            el(x, "AcquisitionID", c.id);
            el(x, "UserID", c.user);
            el(x, "VUID", t.id);
            el(x, "GetTokenURL", base + "/video/" + t.id + "/token");
            el(x, "AcquisitionCheckURL", base + "/video/" + t.id + "/check");
            drm = "WatchExpiration=1 WatchExpirationHours=48 ViewOnBrowser=1 DRMType=1 ViewOnApp=1 ViewOnSetTop=0 PublicPerformance=0";
        } else {
            el(x, "DownloadSuccessURL", site + "/fulfilled/" + c.id);
            if (t.licence) el(x, "AcquisitionUrl", base + "/license/" + t.id);
            drm = "BurnToCD=0 BurnToCDCount=0 PlayOnPC=1 PlayOnPCCount=0 PlayOnPM=1 TransferToSDMI=1 TransferToNonSDMI=0 TransferCount=0"
                    + " isConvertToAppleDevice=0 isCollaborativePlay=0 isPublicPerformance=0";
        }
        x.append("<DrmInfo>\n");
        for (String right : drm.split(" ")) {
            el(x, right.split("=")[0], right.split("=")[1]);
        }
        el(x, "ExpirationDate", expires);
        x.append("</DrmInfo>\n<Formats><Format name=\"").append(video ? "Streaming Video" : "MP3 Format").append("\"><Protocols>");
        x.append("<Protocol method=\"").append(video ? "stream" : "download").append("\" baseurl=\"")
                .append(video ? "" : base + "/content/" + t.id + "/").append("\"/></Protocols>\n");
        x.append("<Parts count=\"").append(t.parts.size()).append("\">\n");
        for (int i = 0; i < t.parts.size(); i++) {
            Catalogue.Part p = t.parts.get(i);
            x.append("<Part number=\"").append(i + 1).append("\" filename=\"").append(video ? p.code : partName(i))
                    .append("\" duration=\"").append(String.format("%02d:%02d", p.seconds / 60, p.seconds % 60));
            x.append(video ? "\" hd=\"" + p.hd : "\" filesize=\"" + mp3(p).length).append("\"/>\n");
        }
        x.append("</Parts></Format></Formats>\n<Source id=\"").append(lib.key).append("\">\n");
        el(x, "Name", lib.name);
        el(x, "WebsiteUrl", site + "/");
        el(x, "BannerUrl", base + "/images/library/" + lib.key + "/banner.png");
        return x.append("</Source>\n</OverDriveMedia>\n").toString();
    }

    /** The eBook fulfilment token of a checkout; its operator is the refusing licence stand-in. */
    static String acsm(String base, Catalogue.Title t, Catalogue.Library lib, Catalogue.Checkout c) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<fulfillmentToken fulfillmentType=\"loan\" auth=\"user\" xmlns=\"http://ns.adobe.com/adept\">\n");
        el(x, "distributor", "urn:uuid:" + lib.key);
        el(x, "operatorURL", base + "/adept");
        el(x, "transaction", "ACS4-" + lib.id + "~" + c.id + "_" + t.id);
        el(x, "expiration", StubServer.iso(System.currentTimeMillis() + 3600 * 1000));
        x.append("<resourceItemInfo>\n");
        el(x, "resource", "urn:uuid:" + t.id);
        el(x, "resourceItem", 0);
        x.append("<metadata>\n");
        el(x, "title", t.name);
        for (Catalogue.Creator cr : t.creators) el(x, "creator", cr.name);
        el(x, "publisher", t.publisher);
        el(x, "description", t.description);
        el(x, "format", "application/epub+zip");
        x.append("</metadata>\n");
        el(x, "src", base + "/content/" + t.id + "/book.epub");
        el(x, "thumbnailURL", base + "/images/" + t.id + "/thumb.png");
        return x.append("</resourceItemInfo>\n</fulfillmentToken>\n").toString();
    }

    /** A part of the given length: an ID3v2.3 tag with its markers, then silent 32 kbit/s mono frames. */
    static byte[] mp3(Catalogue.Part p) {
        StringBuilder m = new StringBuilder("<Markers>");
        for (Catalogue.Marker k : p.markers) {
            m.append("<Marker><Name>").append(StubServer.esc(k.name)).append("</Name><Time>")
                    .append(String.format("%d:%02d.000", k.second / 60, k.second % 60)).append("</Time></Marker>");
        }
        byte[] text = ("\0MediaMarkers\0" + m + "</Markers>").getBytes(StandardCharsets.ISO_8859_1);
        int tagSize = 10 + text.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (tagSize >> 21 & 127), (byte) (tagSize >> 14 & 127),
                (byte) (tagSize >> 7 & 127), (byte) (tagSize & 127)});
        out.writeBytes("TXXX".getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(ByteBuffer.allocate(6).putInt(text.length).array());
        out.writeBytes(text);
        byte[] frame = new byte[104];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = 0x10;
        frame[3] = (byte) 0xC4;
        for (int i = (int) Math.ceil(p.seconds * 44100 / 1152.0); i > 0; i--) {
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    /** An EPUB 2 book of the title's chapters, with a cover and, in the chapters that name one, a figure. */
    static byte[] epub(Catalogue.Title t) throws IOException {
        String ns = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        StringBuilder opf = new StringBuilder(ns).append("<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">\n")
                .append("<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:opf=\"http://www.idpf.org/2007/opf\">\n");
        el(opf, "dc:title", t.name);
        for (Catalogue.Creator cr : t.creators) {
            opf.append("<dc:creator opf:role=\"").append(cr.role.equals("Author") ? "aut" : "oth").append("\" opf:file-as=\"")
                    .append(StubServer.esc(cr.fileAs)).append("\">").append(StubServer.esc(cr.name)).append("</dc:creator>\n");
        }
        el(opf, "dc:publisher", t.publisher);
        el(opf, "dc:language", t.language);
        el(opf, "dc:date", t.published);
        el(opf, "dc:description", t.description);
        opf.append("<dc:identifier id=\"bookid\">urn:uuid:").append(t.id).append("</dc:identifier>\n<meta name=\"cover\" content=\"cover\"/>\n</metadata>\n<manifest>\n")
                .append("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>\n")
                .append("<item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>\n")
                .append("<item id=\"figure\" href=\"images/figure.png\" media-type=\"image/png\"/>\n");
        StringBuilder spine = new StringBuilder("<spine toc=\"ncx\">\n");
        StringBuilder ncx = new StringBuilder(ns).append("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">\n<head><meta name=\"dtb:uid\" content=\"urn:uuid:")
                .append(t.id).append("\"/><meta name=\"dtb:depth\" content=\"1\"/></head>\n<docTitle><text>").append(StubServer.esc(t.name)).append("</text></docTitle>\n<navMap>\n");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(mime);
            put(zip, "META-INF/container.xml", (ns + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">\n"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>\n</container>\n").getBytes(StandardCharsets.UTF_8));
            for (int i = 1; i <= t.chapters.size(); i++) {
                Catalogue.Chapter ch = t.chapters.get(i - 1);
                String file = "chapter" + i + ".xhtml";
                opf.append("<item id=\"chapter").append(i).append("\" href=\"").append(file).append("\" media-type=\"application/xhtml+xml\"/>\n");
                spine.append("<itemref idref=\"chapter").append(i).append("\"/>\n");
                ncx.append("<navPoint id=\"navpoint").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(StubServer.esc(ch.title)).append("</text></navLabel><content src=\"").append(file).append("\"/></navPoint>\n");
                StringBuilder html = new StringBuilder(ns).append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
                        .append(StubServer.esc(ch.title)).append("</title></head>\n<body>\n<h1>").append(StubServer.esc(ch.title)).append("</h1>\n");
                for (String p : ch.paragraphs) html.append("<p>").append(StubServer.esc(p)).append("</p>\n");
                if (!ch.image.isEmpty()) html.append("<p><img src=\"images/").append(ch.image).append(".png\" alt=\"").append(StubServer.esc(ch.title)).append("\"/></p>\n");
                put(zip, "OEBPS/" + file, html.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
            }
            opf.append("</manifest>\n").append(spine).append("</spine>\n</package>\n");
            put(zip, "OEBPS/content.opf", opf.toString().getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/toc.ncx", ncx.append("</navMap>\n</ncx>\n").toString().getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/images/cover.png", png(200, 300, t.colour));
            put(zip, "OEBPS/images/figure.png", png(120, 80, "#808080"));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** A damaged book: the first half of a sound one, so its zip directory is missing. */
    static byte[] damaged(byte[] epub) {
        return Arrays.copyOf(epub, epub.length / 2);
    }

    /** A plain PNG of one colour ("#RRGGBB"). */
    static byte[] png(int width, int height, String colour) {
        int rgb = Integer.parseInt(colour.substring(1), 16);
        byte[] raw = new byte[(width * 3 + 1) * height];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (width * 3 + 1);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
