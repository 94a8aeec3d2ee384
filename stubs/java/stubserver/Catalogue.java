/*
 * Stand-in data of the library service (not the real service): the small catalogue that
 * StubServer reads from stubs/data/catalogue.xml (libraries, titles with their creators, parts,
 * markers and chapters, users, the checkouts that exist at start), and the state the server keeps
 * while it runs: users' libraries, devices, activation and bookmarks, and the checkouts that set
 * each title's availability.
 */
package stubserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Catalogue {
    public static final class Library {
        public String id, key, name, colour, accent;
    }

    public static final class Creator {
        public String name, role, fileAs;
    }

    public static final class Marker {
        public String name;
        public int second;
    }

    public static final class Part {
        public int seconds;
        public boolean hd;
        public String code;
        public List<String> captions;
        public final List<Marker> markers = new ArrayList<>();
    }

    public static final class Chapter {
        public String title, image;
        public final List<String> paragraphs = new ArrayList<>();
    }

    public static final class Title {
        public String id, type, name, subtitle, series, publisher, published, language, subject, description, colour;
        public boolean licence;
        public int copies;
        public List<String> formats, libraries;
        public final List<Creator> creators = new ArrayList<>();
        public final List<Part> parts = new ArrayList<>();
        public final List<Chapter> chapters = new ArrayList<>();

        /** The file a borrower gets: an .odm for audiobooks and video, else .epub or .acsm. */
        public String fileExtension() {
            return !type.equals("ebook") ? "odm" : formats.contains("open-epub") ? "epub" : "acsm";
        }
    }

    public static final class Mark {
        public String json;
        public long modified;
    }

    public static final class User {
        public String name, email, password;
        public boolean anonymous;
        public List<String> libraries = new ArrayList<>();
        public String activation;
        public final Map<String, String> sources = new LinkedHashMap<>();
        public final Map<String, String> devices = new LinkedHashMap<>();
        public final Map<String, Map<String, Mark>> bookmarks = new HashMap<>();
    }

    public static final class Checkout {
        public String id, user, title, library;
        public long date;
        public boolean downloaded;
    }

    public static final long LOAN_MILLIS = 21L * 24 * 3600 * 1000;

    public final List<Library> libraries = new ArrayList<>();
    public final List<Title> titles = new ArrayList<>();
    public final List<User> users = new ArrayList<>();
    public final List<Checkout> checkouts = new ArrayList<>();
    /** Holds on titles with no free copy, in the order they were placed (the user and title of each). */
    public final List<Checkout> holds = new ArrayList<>();

    public static Catalogue load(File file) throws Exception {
        Catalogue c = new Catalogue();
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
        for (Element e : children(root, "library")) {
            Library l = new Library();
            l.id = e.getAttribute("id");
            l.key = e.getAttribute("key");
            l.name = e.getAttribute("name");
            l.colour = e.getAttribute("colour");
            l.accent = e.getAttribute("accent");
            c.libraries.add(l);
        }
        for (Element e : children(root, "user")) {
            c.addUser(e.getAttribute("name"), e.getAttribute("email"), e.getAttribute("password")).libraries =
                    words(e.getAttribute("libraries"));
        }
        for (Element e : children(root, "title")) {
            Title t = new Title();
            t.id = e.getAttribute("id");
            t.type = e.getAttribute("type");
            t.formats = words(e.getAttribute("formats"));
            t.libraries = words(e.getAttribute("libraries"));
            t.copies = Integer.parseInt(e.getAttribute("copies"));
            t.colour = e.getAttribute("colour");
            t.licence = e.getAttribute("licence").equals("required");
            t.name = text(e, "name");
            t.subtitle = text(e, "subtitle");
            t.series = text(e, "series");
            t.publisher = text(e, "publisher");
            t.published = text(e, "published");
            t.language = text(e, "language");
            t.subject = text(e, "subject");
            t.description = text(e, "description");
            for (Element x : children(e, "creator")) {
                Creator cr = new Creator();
                cr.name = x.getTextContent().trim();
                cr.role = x.getAttribute("role");
                cr.fileAs = x.getAttribute("file-as");
                t.creators.add(cr);
            }
            for (Element x : children(e, "part")) {
                Part p = new Part();
                p.seconds = Integer.parseInt(x.getAttribute("seconds"));
                p.hd = x.getAttribute("hd").equals("true");
                p.code = x.getAttribute("code");
                p.captions = words(x.getAttribute("captions"));
                for (Element m : children(x, "marker")) {
                    Marker mk = new Marker();
                    mk.name = m.getTextContent().trim();
                    mk.second = Integer.parseInt(m.getAttribute("at"));
                    p.markers.add(mk);
                }
                t.parts.add(p);
            }
            for (Element x : children(e, "chapter")) {
                Chapter ch = new Chapter();
                ch.title = x.getAttribute("title");
                ch.image = x.getAttribute("image");
                for (Element p : children(x, "p")) {
                    ch.paragraphs.add(p.getTextContent().trim());
                }
                t.chapters.add(ch);
            }
            c.titles.add(t);
        }
        for (Element e : children(root, "checkout")) {
            c.borrow(c.user(e.getAttribute("user")), c.title(e.getAttribute("title")), c.library(e.getAttribute("library")));
        }
        return c;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
    }

    private static List<String> words(String value) {
        return new ArrayList<>(Arrays.asList(value.trim().isEmpty() ? new String[0] : value.trim().split("\\s+")));
    }

    public Title title(String id) {
        for (Title t : titles) {
            if (t.id.equalsIgnoreCase(id)) return t;
        }
        return null;
    }

    /** A library by its key (as in sources and site addresses) or by its numeric id. */
    public Library library(String keyOrId) {
        for (Library l : libraries) {
            if (l.key.equalsIgnoreCase(keyOrId) || l.id.equals(keyOrId)) return l;
        }
        return null;
    }

    public User user(String name) {
        for (User u : users) {
            if (u.name.equalsIgnoreCase(name) || (u.email != null && u.email.equalsIgnoreCase(name))) return u;
        }
        return null;
    }

    public User addUser(String name, String email, String password) {
        User u = new User();
        u.name = name;
        u.email = email;
        u.password = password;
        u.anonymous = password == null;
        users.add(u);
        return u;
    }

    /** The user whose name or email and password these are, or null. */
    public User signIn(String name, String password) {
        User u = name == null ? null : user(name);
        return u != null && u.password != null && u.password.equals(password) ? u : null;
    }

    public int available(Title t) {
        int out = 0;
        for (Checkout c : checkouts) {
            if (c.title.equals(t.id)) out++;
        }
        return t.copies - out;
    }

    /** The user's checkout of the title, made now if a copy is free; null when none is. */
    public Checkout borrow(User u, Title t, Library l) {
        for (Checkout c : checkouts) {
            if (c.user.equals(u.name) && c.title.equals(t.id)) return c;
        }
        if (available(t) <= 0) return null;
        Checkout c = new Checkout();
        c.id = UUID.randomUUID().toString();
        c.user = u.name;
        c.title = t.id;
        c.library = l.key;
        c.date = System.currentTimeMillis();
        checkouts.add(c);
        return c;
    }

    public Checkout checkout(String id) {
        for (Checkout c : checkouts) {
            if (c.id.equals(id)) return c;
        }
        return null;
    }

    public List<Checkout> checkoutsOf(User u) {
        List<Checkout> list = new ArrayList<>();
        for (Checkout c : checkouts) {
            if (c.user.equals(u.name)) list.add(c);
        }
        return list;
    }

    /** Titles of the library (all libraries when null) with every word of the query in their name, series, creators or subject. */
    public List<Title> search(String query, String library) {
        List<Title> list = new ArrayList<>();
        for (Title t : titles) {
            StringBuilder text = new StringBuilder(t.name).append(' ').append(t.series).append(' ').append(t.subject);
            for (Creator c : t.creators) text.append(' ').append(c.name);
            String hay = text.toString().toLowerCase(Locale.US);
            boolean match = library == null || t.libraries.contains(library);
            for (String w : words(query == null ? "" : query.toLowerCase(Locale.US))) {
                match &= hay.contains(w);
            }
            if (match) list.add(t);
        }
        return list;
    }
}
