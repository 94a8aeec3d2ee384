/*
 * Stand-in for the library service's streaming video server (not the real service), served by
 * StubServer under /video from the catalogue data (Catalogue). A video checkout is named by its
 * AcquisitionID (the checkout id, as the title's .odm gives it):
 *   GET /video/{title}/token?AcquisitionID=&play=false: whether the title may still be watched,
 *       with its newExpirationDate (epoch seconds, the end of the loan);
 *   GET /video/{title}/token?AcquisitionID=&play=true&part=N&time=S: the playback information of
 *       part N (from 1) starting at S seconds: embedCode, pcode (the provider's code), tokenURL,
 *       initialTime, partIndex (from 0) and newExpirationDate;
 *   GET /video/{title}/embed?AcquisitionID=&embedCode=: the token URL that the video player
 *       fetches for a part: its duration (seconds) and caption languages; 403 when not allowed.
 * Errors are {"errorCode", "errorMessage"}: 10 when the loan has ended, 14 when the checkout is no
 * longer held (returned), 20 for a part that the title does not have.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class VideoInfoHandler implements HttpHandler {

    private final StubServer server;

    VideoInfoHandler(StubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        Map<String, String> q = StubServer.query(ex);
        Catalogue.Title t = p.length == 4 ? server.data.title(p[2]) : null;
        if (t == null || !t.type.equals("video")) {
            StubServer.error(ex, 404, "No such title.");
            return;
        }
        Catalogue.Checkout c = server.data.checkout(q.getOrDefault("AcquisitionID", ""));
        long expires = c == null ? 0 : c.date + Catalogue.LOAN_MILLIS;
        String refusal = c == null || !c.title.equals(t.id) ? failure(14, "This title is no longer checked out.")
                : expires < System.currentTimeMillis() ? failure(10, "The lending period of this title has ended.") : null;
        if (p[3].equals("embed")) {
            Catalogue.Part part = null;
            for (Catalogue.Part x : t.parts) {
                if (x.code.equals(q.get("embedCode"))) part = x;
            }
            if (refusal != null || part == null) {
                StubServer.error(ex, 403, "Not allowed to play this video.");
                return;
            }
            List<String> captions = new ArrayList<>();
            for (String language : part.captions) captions.add(StubServer.q(language));
            StubServer.json(ex, 200, StubServer.obj("duration", part.seconds, "captions", StubServer.arr(captions)));
        } else if (!p[3].equals("token")) {
            StubServer.error(ex, 404, "No such resource.");
        } else if (refusal != null) {
            StubServer.json(ex, 200, refusal);
        } else if (!"true".equals(q.get("play"))) {
            StubServer.json(ex, 200, StubServer.obj("newExpirationDate", StubServer.q(String.valueOf(expires / 1000))));
        } else {
            int index = Integer.parseInt(q.getOrDefault("part", "1")) - 1;
            if (index < 0 || index >= t.parts.size()) {
                StubServer.json(ex, 200, failure(20, "This title has no such part."));
                return;
            }
            String tokenUrl = server.baseUrl() + "/video/" + t.id + "/embed?AcquisitionID=" + StubServer.encode(c.id);
            StubServer.json(ex, 200, StubServer.obj("embedCode", StubServer.q(t.parts.get(index).code),
                    "pcode", StubServer.q(t.publisher.toLowerCase(Locale.US).replaceAll("[^a-z]", "")),
                    "tokenURL", StubServer.q(tokenUrl), "initialTime", Integer.parseInt(q.getOrDefault("time", "0")),
                    "partIndex", index, "newExpirationDate", StubServer.q(String.valueOf(expires / 1000))));
        }
    }

    private static String failure(int code, String message) {
        return StubServer.obj("errorCode", code, "errorMessage", StubServer.q(message));
    }
}
