/*
 * Stand-in for the library service's catalogue API (not the real service), served by StubServer
 * under /catalogue/v1 from the catalogue data (Catalogue):
 *   GET /catalogue/v1/libraries/{library}: the library (by key or id) with its colour and accent;
 *   GET /catalogue/v1/libraries/{library}/media?query=&creator=&sort=&format=&page=&perPage=
 *       a library's titles with every word of the query (Catalogue.search) and by the creator,
 *       in catalogue order or sorted (title, creator, newest), of one format, a page at a time;
 *   GET /catalogue/v1/libraries/{library}/media/{title}: one title, 404 when the library has none;
 *   GET /catalogue/v1/libraries/{library}/media/{title}/related: the library's other titles that
 *       share the title's series, a creator or its subject.
 * A title is available while it has a copy that no checkout holds.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CatalogueHandler implements HttpHandler {

    private final StubServer server;

    CatalogueHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        Map<String, String> q = StubServer.query(ex);
        Catalogue.Library lib = p.length > 4 && p[3].equals("libraries") && (p.length == 5 || p[5].equals("media")) ? server.data.library(p[4]) : null;
        Catalogue.Title t = lib != null && p.length > 6 ? server.data.title(p[6]) : null;
        if (lib == null || (p.length > 6 && (t == null || !t.libraries.contains(lib.key)))) {
            StubServer.error(ex, 404, "No such title.");
        } else if (p.length == 5) {
            StubServer.json(ex, 200, StubServer.obj("id", StubServer.q(lib.id), "name", StubServer.q(lib.name), "colors", StubServer.obj(
                    "primary", StubServer.obj("value", StubServer.q(lib.colour)), "secondary", StubServer.obj("value", StubServer.q(lib.accent)))));
        } else if (p.length == 6) {
            List<Catalogue.Title> found = new ArrayList<>();
            for (Catalogue.Title x : server.data.search(q.get("query"), lib.key)) {
                if ((q.get("creator") == null || hasCreator(x, q.get("creator")))
                        && (q.get("format") == null || x.formats.contains(q.get("format")))) found.add(x);
            }
            String sort = q.getOrDefault("sort", "");
            if (sort.equals("title")) found.sort(Comparator.comparing(x -> x.name));
            if (sort.equals("creator")) found.sort(Comparator.comparing(x -> x.creators.isEmpty() ? "" : x.creators.get(0).fileAs));
            if (sort.equals("newest")) found.sort(Comparator.comparing((Catalogue.Title x) -> x.published).reversed());
            page(ex, q.containsKey("creator") ? q.get("creator") : q.get("query"), found, lib, q);
        } else if (p.length == 7) {
            StubServer.json(ex, 200, item(t, lib));
        } else if (p.length == 8 && p[7].equals("related")) {
            List<Catalogue.Title> related = new ArrayList<>();
            for (Catalogue.Title x : server.data.search(null, lib.key)) {
                boolean creator = false;
                for (Catalogue.Creator c : t.creators) creator |= hasCreator(x, c.name);
                if (x != t && (creator || (!t.series.isEmpty() && x.series.equals(t.series)) || x.subject.equals(t.subject))) related.add(x);
            }
            page(ex, null, related, lib, q);
        } else {
            StubServer.error(ex, 404, "No such resource.");
        }
    }

    private static boolean hasCreator(Catalogue.Title t, String name) {
        for (Catalogue.Creator c : t.creators) {
            if (c.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** One page (?page= from 1, ?perPage= titles, 10 when not given) of the titles as a search result. */
    private void page(HttpExchange ex, String query, List<Catalogue.Title> titles, Catalogue.Library lib, Map<String, String> q) throws IOException {
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int limit = Math.max(1, Integer.parseInt(q.getOrDefault("perPage", "10")));
        List<String> items = new ArrayList<>();
        for (int i = (page - 1) * limit; i < Math.min(titles.size(), page * limit); i++) {
            items.add(item(titles.get(i), lib));
        }
        StubServer.json(ex, 200, StubServer.obj("query", StubServer.q(query), "totalItems", titles.size(),
                "paging", StubServer.obj("page", StubServer.obj("value", page), "limit", StubServer.obj("value", limit)),
                "items", StubServer.arr(items)));
    }

    private String item(Catalogue.Title t, Catalogue.Library lib) {
        List<String> formats = new ArrayList<>();
        for (String f : t.formats) {
            String name = f.equals("mp3-audiobook") ? "MP3 audiobook" : f.equals("streaming-video") ? "Streaming video"
                    : f.equals("open-epub") ? "Open EPUB eBook" : "Protected EPUB eBook";
            formats.add(StubServer.obj("id", StubServer.q(f), "name", StubServer.q(name)));
        }
        String format = t.type.equals("audiobook") ? "Audiobook" : t.type.equals("video") ? "VideoStreaming" : "eBook";
        return StubServer.obj("id", StubServer.q(t.id), "libraryKey", StubServer.q(lib.key), "title", StubServer.q(t.name),
                "subtitle", StubServer.q(t.subtitle), "creator", StubServer.q(t.creators.isEmpty() ? null : t.creators.get(0).name),
                "description", StubServer.q(t.description), "format", StubServer.q(format), "formats", StubServer.arr(formats),
                "isAvailable", server.data.available(t) > 0,
                "covers", StubServer.obj("main", StubServer.obj("url", StubServer.q(server.baseUrl() + "/images/" + t.id + "/cover.png"))));
    }
}
