/*
 * Reads an EPUB zip into the public fields. open finds the package path in META-INF/container.xml,
 * then readPackage walks the OPF once to fill the metadata, the id and path maps of manifest
 * files, and the spine. After that, readNcx or readNav fills navPoints. Every XML file is read
 * whole from the zip by read and handed by parse to a namespace-aware, relaxed pull parser. hrefs
 * become zip-root paths through resolve, so getResource and readResource find a file by the same
 * path a chapter link resolves to. The zip stays open from open until close, and read needs it
 * open.
 */
package com.brivavan.mobile.android.epub;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import unnamed.StreamUtil;

/**
 * An EPUB file: the OPF package that META-INF/container.xml names (metadata, manifest, spine)
 * and its table of contents (the NCX the spine names, or else the EPUB 3 nav document). A file
 * that is no zip, or whose package can't be read, fails with a ZipException (a corrupt book).
 */
public class EpubBook {
    public int mediaId = -1;
    public final File file;
    // Manifest ids of the chapters, in reading order.
    public final List<String> spine = new ArrayList<String>();
    /**
     * Filled by readNcx or readNav as one flat list in document order; nesting survives only in
     * each point's depth.
     */
    public final List<NavPoint> navPoints = new ArrayList<NavPoint>();
    public String identifier;
    public String title;
    public final List<String> creators = new ArrayList<String>();
    public String publisher;
    public String description;
    public EpubResource cover;

    /**
     * Null before open and after close; read, and so readResource, needs it set.
     */
    protected ZipFile zip;
    /**
     * Both maps hold the same EpubResource objects; a repeated id or path keeps the later manifest
     * item.
     */
    private final Map<String, EpubResource> resourcesById = new HashMap<String, EpubResource>();
    private final Map<String, EpubResource> resourcesByPath = new HashMap<String, EpubResource>();

    public EpubBook(Context context, File file) {
        this.file = file;
    }

    /**
     * Reads the table of contents as well.
     */
    public void open(Context context) throws IOException {
        open(context, true);
    }

    // Without readContents the table of contents is skipped (the spine is enough for progress).
    public void open(Context context, boolean readContents) throws IOException {
        // Opened outside the try, so a file that is no zip fails here with ZipFile's own
        // ZipException.
        zip = new ZipFile(file);
        try {
            String packagePath = null;
            XmlPullParser parser = parse("META-INF/container.xml");
            // Stops at the first rootfile, so only the first package the container lists is read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && packagePath == null; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("rootfile")) {
                    packagePath = parser.getAttributeValue(null, "full-path");
                }
            }
            if (packagePath == null) {
                throw new ZipException("No package in " + file.getName());
            }
            readPackage(packagePath, readContents);
        } catch (XmlPullParserException e) {
            // Malformed XML in the container, package or contents file surfaces as the same
            // exception type as a broken zip.
            throw new ZipException(e.getMessage());
        }
    }

    private void readPackage(String path, boolean readContents) throws IOException, XmlPullParserException {
        // The OPF's folder with its trailing slash: "OEBPS/content.opf" gives "OEBPS/", and a
        // package at the zip's root gives "" because lastIndexOf returns -1.
        String base = path.substring(0, path.lastIndexOf('/') + 1);
        String tocId = null;
        String coverId = null;
        String navPath = null;
        XmlPullParser parser = parse(path);

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;

            String name = parser.getName();
            // The first identifier and title are kept and later ones skipped, every creator is
            // collected, and a later publisher or description replaces an earlier one.
            if (name.equals("identifier") && identifier == null) {
                identifier = readText(parser);
            } else if (name.equals("title") && title == null) {
                title = readText(parser);
            } else if (name.equals("creator")) {
                creators.add(readText(parser));
            } else if (name.equals("publisher")) {
                publisher = readText(parser);
            } else if (name.equals("description")) {
                description = readText(parser);
            } else if (name.equals("meta") && "cover".equals(parser.getAttributeValue(null, "name"))) {
                // EPUB 2 cover hint; whichever of this and a cover-image item comes later in the
                // document sets coverId.
                coverId = parser.getAttributeValue(null, "content");
            } else if (name.equals("item")) {
                EpubResource resource = new EpubResource();
                resource.id = parser.getAttributeValue(null, "id");
                // Keys are resolved, decoded zip paths relative to the OPF's folder.
                resource.path = resolve(base, parser.getAttributeValue(null, "href"));
                resource.mediaType = parser.getAttributeValue(null, "media-type");
                ZipEntry entry = zip.getEntry(resource.path);
                // A manifest file absent from the zip gets size 0; ZipEntry.getSize gives -1 when
                // the zip doesn't record the size.
                resource.size = entry == null ? 0L : entry.getSize();
                resourcesById.put(resource.id, resource);
                resourcesByPath.put(resource.path, resource);

                // Padding with spaces makes contains match whole tokens: " cover-image nav " holds
                // " nav " but " navigation " doesn't. With no properties attribute the string is "
                // null ", which matches neither.
                String properties = " " + parser.getAttributeValue(null, "properties") + " ";
                if (properties.contains(" nav ")) navPath = resource.path;
                if (properties.contains(" cover-image ")) coverId = resource.id;
            } else if (name.equals("spine")) {
                // Manifest id of the NCX; a book without this attribute falls back to the nav
                // document.
                tocId = parser.getAttributeValue(null, "toc");
            } else if (name.equals("itemref")) {
                // idrefs are added in document order, duplicates kept.
                spine.add(parser.getAttributeValue(null, "idref"));
            }
        }
        // Stays null when no cover was named or its id isn't in the manifest.
        cover = coverId == null ? null : resourcesById.get(coverId);

        // The NCX wins when both exist; the nav document is read only when no NCX resolves.
        EpubResource ncx = tocId == null ? null : resourcesById.get(tocId);
        if (readContents && ncx != null) {
            readNcx(ncx.path);
        } else if (readContents && navPath != null) {
            readNav(navPath);
        }
    }

    // <navPoint id><navLabel><text>title</text></navLabel><content src/> [navPoint...]</navPoint>
    private void readNcx(String path) throws IOException, XmlPullParserException {
        String base = path.substring(0, path.lastIndexOf('/') + 1);
        // navPoints still open; the stack's size when a point starts is its depth, so a top-level
        // point gets 0 and one nested in it gets 1.
        Deque<NavPoint> open = new ArrayDeque<NavPoint>();
        XmlPullParser parser = parse(path);

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // getName is null on text events, but every branch tests the event type first, so name
            // is compared only on tags.
            String name = parser.getName();
            if (event == XmlPullParser.START_TAG && name.equals("navPoint")) {
                NavPoint point = new NavPoint();
                point.id = parser.getAttributeValue(null, "id");
                point.depth = open.size();
                navPoints.add(point);
                open.push(point);
            } else if (event == XmlPullParser.START_TAG && name.equals("text") && !open.isEmpty() && open.peek().title == null) {
                open.peek().title = readText(parser);
            } else if (event == XmlPullParser.START_TAG && name.equals("content") && !open.isEmpty()) {
                // A later content tag in the same point replaces its src.
                open.peek().src = resolve(base, parser.getAttributeValue(null, "src"));
            } else if (event == XmlPullParser.END_TAG && name.equals("navPoint")) {
                open.pop();
            }
        }
    }

    // <nav epub:type="toc"><ol><li><a href>title</a> [<ol>...</ol>]</li></ol></nav>
    private void readNav(String path) throws IOException, XmlPullParserException {
        String base = path.substring(0, path.lastIndexOf('/') + 1);
        // -1 until the toc nav starts, then the number of ol elements open inside it.
        int depth = -1;
        XmlPullParser parser = parse(path);

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            // Only the first nav whose type contains "toc" is read; with namespaces processed,
            // epub:type's local name is "type".
            if (event == XmlPullParser.START_TAG && name.equals("nav") && depth < 0) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    if (parser.getAttributeName(i).equals("type") && parser.getAttributeValue(i).contains("toc")) depth = 0;
                }
            } else if (depth >= 0 && event == XmlPullParser.START_TAG && name.equals("ol")) {
                depth++;
            } else if (depth >= 0 && event == XmlPullParser.END_TAG && name.equals("ol")) {
                depth--;
            } else if (depth > 0 && event == XmlPullParser.START_TAG && name.equals("a")) {
                NavPoint point = new NavPoint();
                point.depth = depth - 1;
                point.src = resolve(base, parser.getAttributeValue(null, "href"));
                point.title = readText(parser);
                navPoints.add(point);
            } else if (depth >= 0 && event == XmlPullParser.END_TAG && name.equals("nav")) {
                // Ends at the toc nav's close, so later navs are never read.
                return;
            }
        }
    }

    public EpubResource getResourceById(String id) {
        return resourcesById.get(id);
    }

    // A path inside the zip, e.g. "OEBPS/ch1.xhtml"; an "#anchor" is ignored.
    public EpubResource getResource(String path) {
        if (path == null) return null;
        int hash = path.indexOf('#');
        if (hash >= 0) path = path.substring(0, hash);
        // Example: "/OEBPS/ch1.xhtml#p3" is looked up as "OEBPS/ch1.xhtml". Keys were
        // percent-decoded by resolve, so the path is matched in decoded form.
        return resourcesByPath.get(path.startsWith("/") ? path.substring(1) : path);
    }

    public byte[] readResource(EpubResource resource) throws IOException {
        // Loads the whole file into memory; fails with ZipException when the manifest names a file
        // the zip lacks.
        return read(resource.path);
    }

    public void close() {
        try {
            // Errors on close are dropped; a second call finds zip null and does nothing.
            if (zip != null) zip.close();
        } catch (IOException ignored) {
        }
        zip = null;
    }

    private byte[] read(String path) throws IOException {
        ZipEntry entry = zip.getEntry(path);
        if (entry == null) {
            throw new ZipException("Missing " + path);
        }
        return StreamUtil.readBytes(zip.getInputStream(entry));
    }

    private XmlPullParser parse(String path) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Namespaces on, so getName gives local names: dc:title matches "title".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // Relaxed mode lets the parser accept markup that isn't strict XML.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        // A null encoding leaves the parser to take it from the document.
        parser.setInput(new ByteArrayInputStream(read(path)), null);
        return parser;
    }

    // The text inside the current element, its child elements included, with spaces collapsed.
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Precondition: the parser is on a START_TAG. depth counts nested elements, and the loop
        // ends on the matching END_TAG, where the parser is left. Example: <title> A <i>B</i>\n C
        // </title> gives "A B C".
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.TEXT) text.append(parser.getText());
            else if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    // An href of a package or contents file, made a decoded path from the zip's root.
    static String resolve(String base, String href) {
        if (href == null) return null;
        // A leading slash means the zip's root; otherwise href is relative to base.
        String path = href.startsWith("/") ? href.substring(1) : base + href;
        Deque<String> names = new ArrayDeque<String>();
        // Example: base "OEBPS/text/" and href "../img/a%20b.jpg" decode to "OEBPS/text/../img/a
        // b.jpg"; ".." drops "text", giving "OEBPS/img/a b.jpg". A ".." at the root polls an empty
        // deque and is lost, empty and "." segments are skipped, and a "#anchor" stays on the last
        // segment.
        for (String name : Uri.decode(path).split("/")) {
            if (name.equals("..")) names.pollLast();
            else if (name.length() > 0 && !name.equals(".")) names.addLast(name);
        }
        return TextUtils.join("/", names);
    }
}
