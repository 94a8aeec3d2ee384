/*
 * Keeps a device's bookmarks and sources in step with a remote account service over HTTP, and
 * registers, activates and checks the device with that service. Instance methods share the
 * account, HTTP session and client id captured by the constructor: each signs its request with
 * UrlSource.sign, executes it, passes the response to UrlBuilder.checkResponse, then either treats
 * a 2xx status as success or parses the JSON body. Cloud bookmarks flow in through syncBookmarks,
 * parseBookmarks and parseBookmark, and local ones flow out through saveBookmark and
 * bookmarkToJson, with positions scaled between the two forms. Static device methods build a JSON
 * payload and hand it to an AsyncTask on the thread pool. showSyncPrompt chooses between a local
 * and a cloud last-position bookmark and, when the cloud one wins, shows a yes/no prompt.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public final class BookmarkApi
{
    private static int pageLimit = 10;

    /**
     * Read from OmcApplication at construction and passed to UrlSource.sign on every instance
     * request.
     */
    protected Account account = null;

    private Context context;

    private OmcService service;

    /**
     * One session serves all instance requests; the static methods open their own through
     * UrlBuilder.createSession.
     */
    private UrlSource httpSession = null;
    /**
     * Written into every outgoing bookmark as "clientId" and compared in parseBookmark to skip
     * this client's own entries during an incremental sync.
     */
    private String clientId = null;

    /**
     * Any failure while reading the account, session or client id escapes as a Throwable, so no
     * half-built instance is returned.
     */
    public BookmarkApi(Context context, OmcService omcService) throws Throwable {
        this.context = context;
        this.service = omcService;
        this.account = OmcApplication.getInstance().getAccount();
        this.httpSession = UrlBuilder.createSession(context);
        this.clientId = AppSettings.getOneClientId(context);

    }

    /**
     * Returns the bookmark the caller should resume from. Any failure before the cloud bookmark is
     * chosen falls back to localBookmark. Once the cloud bookmark wins it is returned even if
     * building the prompt throws, because that catch is empty.
     */
    public static BookmarkNugget showSyncPrompt(
            final Context context,
            OmcService service,
            Handler omcHandler,
            FrameLayout container,
            MediaNugget nugget,
            BookmarkNugget localBookmark){
        BookmarkNugget cloudBookmark = null;
        try{
            if (service != null&&nugget != null){
                // The cloud bookmark is looked up by the media's integer id, so a null mediaId
                // throws and ends in the catch that returns localBookmark.
                cloudBookmark = service.getCloudLastBookmark(nugget.mediaId.intValue());
            }
            else{
                return localBookmark;
            }
            if (cloudBookmark == null){
                return localBookmark;
            }
            // A cloud bookmark whose bookmarkId is -1 is treated as having no usable position, so
            // the local bookmark is returned unchanged.
            if (cloudBookmark.bookmarkId == -1){
                return localBookmark;
            }
            // the local bookmark wins unless the cloud one is newer
            if (null!=localBookmark && localBookmark.createdDate.compareTo(cloudBookmark.createdDate)>=0){
                return localBookmark;
            }
        }
        catch (Throwable e){
            return localBookmark;
        }
        try{
            // Only audiobooks have playback paused before the prompt; other content types keep
            // playing.
            if (cloudBookmark.contentType.equals(ContentType.Audiobook)) {
                service.pausePlayback();
            }
            // With no container there is nowhere to show the prompt, and with no handler nothing
            // can receive the answer, so the cloud bookmark is returned without asking.
            if (container==null||omcHandler==null)
            {
                return cloudBookmark;
            }
            // Old views are cleared first so the container holds a single prompt.
            container.removeAllViews();
             LayoutInflater inflater = LayoutInflater.from(context);
            final View prompterView = inflater.inflate(R.layout.sync_prompt,null);

            // the cloud position is ahead of the local one (or there is no usable local one)
            // partNumber is an Integer. The > comparison unboxes it, but the equality test must
            // go through intValue(), because == on two Integer objects compares references. Any
            // local partNumber of -1 counts as "no usable local position".
            boolean shouldUpdate = localBookmark==null ||
                    (localBookmark.partNumber==-1||
                    (cloudBookmark.partNumber>localBookmark.partNumber ||
                            (cloudBookmark.partNumber.intValue() == localBookmark.partNumber.intValue() && cloudBookmark.position > localBookmark.position)));
            TextView infotxt = (TextView) prompterView.findViewById(R.id.sync_prompt_text);
            // Example: local part 2 at 300 and cloud part 2 at 450 make shouldUpdate true and show
            // the "later" text; cloud part 1 makes it false and shows the "earlier" text.
            infotxt.setText(shouldUpdate?context.getString(R.string.sync_prompt_later):context.getString(R.string.sync_prompt_earlier));
            Button btn_yes = (Button) prompterView.findViewById(R.id.sync_prompt_yes);
            Button btn_no = (Button) prompterView.findViewById(R.id.sync_prompt_no);
            // Both buttons share one listener, built from the container, the yes button, the cloud
            // bookmark and the handler.
            SyncPromptListener syncPromptListener = new SyncPromptListener(container,btn_yes,cloudBookmark,omcHandler);
            btn_yes.setOnClickListener(syncPromptListener);
            btn_no.setOnClickListener(syncPromptListener);
            prompterView.setVisibility(View.VISIBLE);
            container.setVisibility(View.VISIBLE);
            container.addView(prompterView);
            // bringToFront raises the container above its sibling views so the prompt is not
            // hidden.
            container.bringToFront();
        }
        catch (Throwable e){}
      return  cloudBookmark;
    }

    /**
     * Turns one settings entry of the form {id, value:{...}} into a BookmarkNugget. A failure
     * before the nugget exists (for example no "value") yields null. A failure after that returns
     * the nugget filled only up to the failing field.
     */
    private BookmarkNugget parseBookmark(JSONObject entry, MediaNugget media) {
        BookmarkNugget bkNugget = null;
        try {
            JSONObject value = entry.getJSONObject("value");
            String clientId = "";

            if (value.has("clientId")) {
                clientId = value.getString("clientId");
            }
            // When an incremental sync is running (lastSyncDate is set), entries written by this
            // same client are skipped. Returning null makes parseBookmarks drop them.
            if ((media.lastSyncDate != null) && (clientId.equals(this.clientId))) {
                return null;
            }
            String key = entry.getString("id");

            // The "last-position" id is never looked up locally, so each cloud last position gets
            // a fresh nugget; other ids reuse the stored bookmark with that oneId.
            if (!key.equals("last-position")) {
                bkNugget = this.service.findBookmark(key);
            }
            if (bkNugget == null) {
                bkNugget = new BookmarkNugget();
            }
            bkNugget.oneId = key;
            // eBooks keep the cloud fraction as is, while other types are scaled by 1000, so 0.25
            // becomes 250.0; bookmarkToJson divides by 1000 to reverse this.
            bkNugget.position = (float) value.getDouble("percentageOfComponent");
            if (!media.type.equals(ContentType.eBook)) {
                bkNugget.position *= 1000.0F;
            }
            bkNugget.partNumber = Integer.valueOf(value.getInt("spinePosition"));
            // Any id containing "last", such as "last-position", becomes a Last bookmark; every
            // other id becomes a User bookmark.
            bkNugget.type = (bkNugget.oneId.contains("last") ? BookmarkType.Last : BookmarkType.User);
            bkNugget.contentType = media.type;
            bkNugget.mediaId = media.mediaId;
            if (value.has("name")) {
                bkNugget.name = value.getString("name");
            }
            if (value.has("createDate")) {
                bkNugget.createdDate = DateParser.parse(value.getString("createDate"));
            }
            if (value.has("deleted")) {
                // Only a value of exactly 1 marks the bookmark deleted; 0 or any other integer
                // leaves it not deleted.
                bkNugget.isDeleted = (value.getInt("deleted") == 1);
            }
            if (value.has("priorVersion")) {
                bkNugget.version = (value.getInt("priorVersion") == 1);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bkNugget;
    }

    /**
     * syncBookmarks uses this to attach a cloud bookmark to a local part through its spine
     * position; a null list gives null.
     */
    private static PartNugget findPartByNumber(List<PartNugget> nuggetList, int partNumber) {
        PartNugget target = null;
        if (nuggetList != null) {
            // With exactly one part, that part is returned whatever number is asked for. With
            // several, the first part whose partNumber matches wins, and null means no match.
            if (nuggetList.size() == 1) {
                target = nuggetList.get(0);
            } else {
                for (int i = 0; i < nuggetList.size(); i++) {
                    if ((nuggetList.get(i)).number == partNumber) {
                        target = nuggetList.get(i);
                        break;
                    }
                }
            }
        }
        return target;
    }

    /**
     * Reuses the stored source with the same id, or makes a new one. A missing or empty id gives
     * null. "type", "name" and "url" must be present; if one is missing, the exception is
     * swallowed and the source comes back filled only up to that field.
     */
    private static SourceNugget parseSource(OmcService service, JSONObject sourceObj) {
        SourceNugget source = null;
        try {
            String id = "";
            if (sourceObj.has("id")) {
                id = sourceObj.getString("id");
            }
            if ((id != null) && (id.length() > 0)) {
                source = service.getSource(id);
                if (source == null) {
                    source = new SourceNugget();
                }
                source.nameId = id;
                source.display = true;
                // Only the exact type "library-system" marks a library; sourceToJson writes
                // "external" for the rest.
                source.isLibrary = sourceObj.getString("type").equals("library-system");
                source.name = sourceObj.getString("name");
                if (sourceObj.has("lastVisited")) {
                    source.visitDate = DateParser.parse(sourceObj.getString("lastVisited"));
                }
                source.websiteUrl = sourceObj.getString("url");
            }
        } catch (Throwable e) {
        }
        return source;
    }

    /**
     * Builds the request URL from the hashed id (see hashKey) and a hash of the device id. It
     * returns 0 when the body is not JSON or has no "code", and passes every failure on to the
     * caller.
     */
    public static Integer fetchAccountCode(Context context, String adobeId, String authType) throws Throwable {
        Integer code = 0;
        try {
            String hashedId = hashKey(adobeId, authType);
            String deviceId = RightsHelper.sha1HexUtf16Swapped(DeviceUtil.getDeviceId(context, false));
            String req = String.format(UrlBuilder.ACCOUNT_CODE_URL, new Object[] { hashedId, deviceId });
            HttpRequest httpReq = new HttpRequest(HttpMethod.GET, req, UrlBuilder.createSession(context));
            httpReq.setHeader("Content-Type", "application/json");
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(context, httpResp);

            String contentType = httpResp.getHeader("Content-Type");
            // A missing Content-Type, or one without application/json, leaves code at 0 instead of
            // trying to parse the body.
            if ((contentType != null) && (contentType.contains("application/json"))) {
                JSONObject resp = new JSONObject(httpResp.getBody());

                if (resp.has("code")) {
                    code = resp.getInt("code");
                }
            }
        } catch (Throwable e) {
            throw e;
        }
        return code;
    }

    /**
     * The JSON message (client string resource, current timestamp, platform, app version) is
     * Base64-encoded from UTF-8 and sent in one header, with its AES signature under the app key
     * in another. A non-200 status or any failure, which is logged, returns null.
     */
    public static String fetchAccountToken(Context context)
    {
        String token = null;
        try
        {
            JSONObject json = new JSONObject();
            json.accumulate("client", context.getString(2131362452));
            json.accumulate("timestamp", DateParser.format(new Date()));
            json.accumulate("platform", "Android");
            json.accumulate("version", AppInfo.getVersion(context));
            String msg = new String(Base64.encode(json.toString().getBytes("UTF-8")), "UTF-8");
            String sig = AesCrypto.sign(RightsHelper.getAppKey(), msg);

            HttpRequest httpReq = new HttpRequest(HttpMethod.POST, UrlBuilder.ACCOUNT_TOKEN_URL, UrlBuilder.createSession(context));
            httpReq.setHeader("X-OverDrive-AccountAPI-Message", msg);
            httpReq.setHeader("X-OverDrive-AccountAPI-Signature", sig);
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(context, httpResp);
            if (httpResp.getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject resp = new JSONObject(httpResp.getBody());
            // A token that is not a JSON string fails this cast, and the catch then returns null.
            token = (String)resp.get("token");
        }
        catch (Throwable e)
        {
            ErrorLogger.log(5035, e);
        }
        return token;
    }

    /**
     * Keeps only the first and last characters of the part before "@", then the domain. A local
     * part "smith" becomes "s******h" followed by "@" and the domain, and a one-letter local part
     * keeps no end character. Any exception gives an empty string.
     */
    private static String maskAdobeId(Context context, AccountCredentials cred) {
        String maskedId = "";
        try {
            String adobeId = cred.adobeId;
            if (!adobeId.contains("@")) {
                // An id without "@" is swapped for the default email; the else branch below
                // applies only when that also lacks "@".
                adobeId = UrlBuilder.getDefaultEmail(context);
            }
            if (adobeId.contains("@")) {
                String[] split = adobeId.split("@");
                String startChar = split[0].substring(0, 1);
                String endChar = "";
                if (split[0].length() > 1) {
                    endChar = split[0].substring(split[0].length() - 1, split[0].length());
                }
                 maskedId = String.format("%s******%s@%s", new Object[] { startChar, endChar, split[1] });
            } else {
                 // This branch works on the original cred.adobeId, keeping its first six
                 // characters and the three before its last one; an id shorter than six characters
                 // throws and yields "".
                 maskedId = String.format("%s*****%s", new Object[] { cred.adobeId.substring(0, 6), cred.adobeId.substring(cred.adobeId.length() - 4, cred.adobeId.length() - 1) });
            }
        } catch (Throwable e) {
            maskedId = "";
        }
        return maskedId;
    }

    /**
     * The hash is appended directly to ACCOUNT_BASE_URL with no separator added here.
     */
    public static String buildAccountUrl(String hash) {
        return UrlBuilder.ACCOUNT_BASE_URL + hash;
    }

    /**
     * Gives a lowercase SHA-256 hex key for an id, or null for a null id. Locale.US keeps the
     * lowercasing the same on every device locale. A null authType or "AdobeID" hashes the id
     * alone; any other authType hashes "id|authType".
     */
    private static String hashKey(String adobeId, String authType) {
        if (adobeId != null)
        {
            adobeId = adobeId.toLowerCase(Locale.US);
            if ((authType == null) || (authType.equals("AdobeID"))) {
                 adobeId = RightsHelper.sha256Hex(adobeId);
            }
            else {
                 adobeId = RightsHelper.sha256Hex(String.format("%s|%s", new Object[] { adobeId, authType }));
            }
        }
        else
        {
            adobeId = null;
        }
        return adobeId;
    }

    /**
     * Accepts either a "settings" array or one bare bookmark object with an "id". Entries without
     * an id, and those parseBookmark returns null for, are dropped, and a non-JSON response gives
     * an empty list. An array element that is not an object makes the cast throw out of the
     * method.
     */
    private List<BookmarkNugget> parseBookmarks(HttpResponse response, MediaNugget media)
            throws Exception
    {
         List<BookmarkNugget> results = new ArrayList<BookmarkNugget>();
        String contentType = response.getHeader("Content-Type");
        if ((contentType != null) && (contentType.contains("application/json")))
        {
             JSONObject json = new JSONObject(response.getBody());
            if (json.has("settings"))
            {
                JSONArray array = json.getJSONArray("settings");
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject obj = (JSONObject)array.get(i);
                    if (obj.has("id"))
                    {
                        BookmarkNugget bk = parseBookmark(obj, media);
                        if (bk != null) {
                            results.add(bk);
                        }
                    }
                }
            }
            else if (json.has("id"))
            {
                BookmarkNugget bk = parseBookmark(json, media);
                if (bk != null) {
                    results.add(bk);
                }
            }
        }
            return results;
    }
    /**
     * Builds the "value" object saveBookmark sends, the inverse of parseBookmark. "deleted" is
     * written only when true, and "priorVersion" only for eBooks. A failure part way through is
     * swallowed and the partly filled object is returned.
     */
    private static JSONObject bookmarkToJson(String clientId, BookmarkNugget bookmark)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("clientId", clientId);
            if (bookmark.isDeleted)
            {
                json.put("deleted", 1);
            }
            json.put("spinePosition", bookmark.partNumber);
            if (bookmark.contentType.equals(ContentType.eBook)) {
                // put(String name, double value)
                json.put("percentageOfComponent", bookmark.position);
            } else {
                // Undoes the scaling from parseBookmark: a stored 250.0 is sent as 0.25.
                json.put("percentageOfComponent", bookmark.position / 1000.0D);
            }
            json.put("name", bookmark.name);
            json.put("createDate", DateParser.format(bookmark.createdDate));
            if (bookmark.contentType.equals(ContentType.eBook)) {
                json.put("priorVersion", bookmark.version ? 1 : 0);
            }

        } catch (Throwable e) {
        }
        return json;
    }


    /**
     * SOURCES_URL is formatted with an empty id to address the whole collection; parseSources then
     * builds the list from the parsed body.
     */
    public final List<SourceNugget> fetchSources()
            throws Throwable {
       try {
            List<SourceNugget> nuggetList = null;
            String api = UrlBuilder.SOURCES_URL;
            String request = String.format(api, "");

            JSONObject json = fetchJsonObject(request);
            nuggetList = parseSources(this.service, json);
            return nuggetList;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Has the same shape as parseBookmarks: a "sources" array, or one object with an "id".
     * Elements without an id, and those parseSource returns null for, are dropped.
     */
    private static List<SourceNugget> parseSources(OmcService service, JSONObject json)  throws Exception {
        SourceNugget source;
        List<SourceNugget> sourceList = new ArrayList<SourceNugget>();
        if (json.has("sources")) {
            JSONArray sourcesArray = json.getJSONArray("sources");
            for (int i = 0; i < sourcesArray.length(); i++) {
                JSONObject sourceObj = (JSONObject) sourcesArray.get(i);
                if (sourceObj.has("id")) {
                    source = parseSource(service, sourceObj);
                    if (source != null) {
                        sourceList.add(source);
                    }
                }
            }
        } else if (json.has("id")) {
            source = parseSource(service, json);
            if (source != null) {
                sourceList.add(source);
            }
        }
        return sourceList;
    }

    /**
     * Produces the shape parseSource reads; if formatting the date throws, the fields put so far
     * are returned.
     */
    private static JSONObject sourceToJson(SourceNugget nugget) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", nugget.nameId);
            json.put("type", nugget.isLibrary ? "library-system" : "external");
            json.put("name", nugget.name);
            json.put("url", nugget.websiteUrl);
            json.put("lastVisited", DateParser.format(nugget.visitDate));
        } catch (Throwable e) {
            return json;
        }
        return json;
    }




    /**
     * Fetches the media's cloud bookmarks, optionally limited to changes since lastSyncDate, and
     * stores them locally through the service. The bookmark URL is formatted with the media id
     * stripped of "urn:uuid:" and an empty key, so it addresses the whole collection.
     */
    public final void syncBookmarks(MediaNugget media) throws Throwable {
        try {
             String params = "";
            // The same lastSyncDate value goes both into the modifiedSince query parameter and
            // into the If-Modified-Since header below.
            if (media.lastSyncDate != null) {
                params = String.format("?%s=%s", new Object[]{"modifiedSince", URLEncoder.encode(media.lastSyncDate, "UTF-8")});
            }
            String api = UrlBuilder.BOOKMARK_URL;
            String request = String.format(api, new Object[]{stripUrnPrefix(media.odmId), ""}) + params;

            HttpRequest httpReq = new HttpRequest(HttpMethod.GET, request, this.httpSession);
            if (media.lastSyncDate != null) {
                httpReq.setHeader("If-Modified-Since", media.lastSyncDate);
            }
            UrlSource.sign(this.account, httpReq);
            HttpResponse httpResp = httpReq.execute();
            // A 404 skips checkResponse, so a media with no cloud bookmarks is not reported as an
            // error and simply ends at the status check below.
            if (httpResp.getStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                UrlBuilder.checkResponse(this.context, httpResp);
            }
            if (httpResp.getStatusCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            String modified = httpResp.getHeader("Last-Modified");

            List<BookmarkNugget> bookmarks = parseBookmarks(httpResp, media);
            if ((bookmarks.size() <= 0) || (this.service == null) || (media == null)) {
                return;
            }
            // The response's Last-Modified header is stored against the media id, and only when at
            // least one bookmark was parsed.
            this.service.saveMediaData(media.mediaId, modified);

            List<PartNugget> parts = this.service.getParts(media.mediaId);
            for (BookmarkNugget bookmark : bookmarks)
            {
                // a failing bookmark does not stop the others
                try {
                    // Cloud last positions are stored as CloudLast, and User bookmarks already
                    // known locally take over the local bookmarkId, partId and partNumber.
                    if (bookmark.type.equals(BookmarkType.Last))
                    {
                        bookmark.type = BookmarkType.CloudLast;
                    }
                    else if (bookmark.type.equals(BookmarkType.User)) {
                        BookmarkNugget existingMark = this.service.findBookmark(bookmark.oneId);
                        if (existingMark != null) {
                            bookmark.bookmarkId = existingMark.bookmarkId;
                            bookmark.partId = existingMark.partId;
                            bookmark.partNumber = existingMark.partNumber;
                        }
                    }
                    // Only bookmarks still without a part (partId -1) are matched by spine
                    // position. A match also resets bookmarkId to -1, and bookmarks that find no
                    // part are not saved.
                    if (bookmark.partId.intValue() == -1)
                    {
                        PartNugget part = findPartByNumber(parts, bookmark.partNumber.intValue());
                        if (part != null)
                        {
                            bookmark.bookmarkId = Integer.valueOf(-1);
                            bookmark.partId = part.partId;
                        }
                    }
                    if (bookmark.partId.intValue() != -1) {
                        this.service.saveBookmark(bookmark, false, false);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            throw e;
        }
    }
    /**
     * A null source or an empty nameId returns false without sending anything. Otherwise any 2xx
     * status counts as success: 204 / 100 is 2.
     */
    public final Boolean deleteSource(SourceNugget nugget) throws Throwable {
        Boolean result = false;
        if ((nugget != null) && (nugget.nameId != null) && (nugget.nameId.length() > 0)) {
            String api = UrlBuilder.SOURCES_URL;
            String request = String.format(api, new Object[] { nugget.nameId });
            HttpRequest httpReq = new HttpRequest(HttpMethod.DELETE, request, this.httpSession);
            httpReq.setHeader("Content-Type", "application/json");
            UrlSource.sign(this.account, httpReq);
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(this.context, httpResp);
            result = httpResp.getStatusCode() / 100 == 2;
        }
        return result;
    }

    /**
     * Returns null when the status is not 200 or the body is not JSON. Failures are logged and
     * then passed on to the caller.
     */
    private JSONObject fetchJsonObject(String requestStr) throws Throwable  {
        JSONObject json = null;
        try {
            HttpRequest httpReq = new HttpRequest(HttpMethod.GET, requestStr, this.httpSession);
            UrlSource.sign(this.account, httpReq);
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(this.context, httpResp);

            if (httpResp.getStatusCode() == HttpURLConnection.HTTP_OK) {
                String contentType = httpResp.getHeader("Content-Type");
                if ((contentType != null) && (contentType.contains("application/json"))) {
                    json = new JSONObject(httpResp.getBody());
                }
            }
            return json;
        } catch (Throwable e) {
            ErrorLogger.log(5036, e);
            throw e;
        }
    }

    /**
     * Sends one bookmark with PUT and then updates the local copy. The key is the existing oneId.
     * Without one, a User bookmark gets a SHA-1 of "mediaId|part|position|name" (part 3, position
     * 250.0 and name "Ch 3" hash "id|3|250.0|Ch 3"), and a Last bookmark gets "last-position". Any
     * other type has no key, so nothing is sent and the result stays false.
     */
    public final Boolean saveBookmark(BookmarkNugget bookmark) throws Throwable {

        Boolean result = false;

        if (bookmark != null) {
            try {
                String mediaId  = stripUrnPrefix(bookmark.odmId);
                String key = bookmark.oneId;

                if ((key == null) || (key.length() == 0)) {
                    switch(bookmark.type){
                        case User:
                            key = RightsHelper.sha1HexUtf16Swapped(String.format("%s|%s|%s|%s", new Object[] { stripUrnPrefix(bookmark.odmId), bookmark.partNumber, Float.valueOf(bookmark.position), bookmark.name }));
                            break;
                        case Last:
                            key = "last-position";
                            break;
                    }

                }
                if ((key!=null) &&(key.length() > 0)) {
                    String url = UrlBuilder.BOOKMARK_URL;
                    String requestStr = String.format(url, new Object[] { mediaId, key });

                    HttpRequest httpReq = new HttpRequest(HttpMethod.PUT, requestStr, this.httpSession);
                    httpReq.setHeader("Content-Type", "application/json");
                    UrlSource.sign(this.account, httpReq);

                    // The body wraps the key and the bookmarkToJson value as {id, value}, the same
                    // shape parseBookmark reads back.
                    JSONObject mark = new JSONObject();
                    mark.put("id", key);
                    mark.put("value", bookmarkToJson(this.clientId, bookmark));
                    httpReq.setBody(mark.toString());

                    HttpResponse httpResp = httpReq.execute();
                    UrlBuilder.checkResponse(this.context, httpResp);
                    result = httpResp.getStatusCode() / 100 == 2;

                    // result only reports whether the status was 2xx; this local update runs in
                    // either case once checkResponse returns. A deleted bookmark is flagged
                    // deleted locally, and any other is stored with its key and marked synced.
                    if (bookmark.isDeleted) {
                        this.service.setBookmarkDeleted(bookmark.bookmarkId, true);
                    } else {
                        bookmark.oneId = key;
                        bookmark.isSynced = true;
                        this.service.saveBookmark(bookmark, false, false);
                    }
                }
            } catch (Throwable t) {
                throw t;
            }
        }
        return result;
    }

    /**
     * A null source or an empty nameId returns false with no request. The id is lowercased with
     * Locale.US before it goes into the URL, and the body comes from sourceToJson.
     */
    public final Boolean updateSource(SourceNugget nugget) throws Throwable {
    try{
        if ((nugget == null) || (nugget.nameId == null) || (nugget.nameId.length() <= 0)) {
            return false;
        }
        String api = UrlBuilder.SOURCES_URL;
        String request = String.format(api, new Object[] { nugget.nameId.toLowerCase(Locale.US) });
        HttpRequest httpReq = new HttpRequest(HttpMethod.PUT, request, this.httpSession);
        httpReq.setHeader("Content-Type", "application/json");
        UrlSource.sign(this.account, httpReq);
        httpReq.setBody(sourceToJson(nugget).toString());
        HttpResponse httpResp = httpReq.execute();
        UrlBuilder.checkResponse(this.context, httpResp);
        return httpResp.getStatusCode()/100 == 2;
    }
        catch(Throwable e){
            throw e;
        }
    }

    /**
     * Hashes the device id, builds the account URL from that hash, and hands the context, service,
     * URL and a {deviceId, deviceName} object to a DeviceReportTask. Only failures before the
     * hand-off are logged here.
     */
    public static void reportDevice(Context context, OmcService service) {
        try
        {
            String deviceId = DeviceUtil.getDeviceId(context, false);
            String hash = RightsHelper.sha1HexUtf16Swapped(deviceId);
            JSONObject device = new JSONObject();
            device.accumulate("deviceId", hash);
            device.accumulate("deviceName", DeviceUtil.getDeviceName());

            DeviceReportTask task = new DeviceReportTask();
            String url = buildAccountUrl(hash);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { context, service, url, device });
        } catch (Throwable e) {
            ErrorLogger.log(5031, e);
        }
    }
    /**
     * Builds the activation payload and sends it to DEVICE_URL through an ActivationTask. When
     * account is null, the stored credentials are loaded instead, so every later field reads from
     * those.
     */
    public static void activateDevice(Context context, OmcService service, AccountCredentials account, final String devicekey)
    {
        try
        {
            String deviceId = DeviceUtil.getDeviceId(context, false);

            if (account == null) {
                account = ActivationStore.loadCredentials(context);
            }
            AccountCredentials cred = account;
            String encodeActivation  = ActivationStore.getCertificate(context);
            // split returns exactly two pieces only when the marker occurs once with text after
            // it; only then is the certificate merged with the account before encryption.
            if (encodeActivation.split("<certificate>").length == 2) {
                encodeActivation = ActivationStore.mergeCertificate(context, encodeActivation, account);
            }
            JSONObject json = new JSONObject();
            json.accumulate("activationId", hashKey(account.adobeId, account.authType));
            json.accumulate("adobeId", maskAdobeId(context, account));
            json.accumulate("authType", account.authType);
            json.accumulate("deviceActivation", RightsHelper.encryptContent(deviceId, encodeActivation));
            // deviceId and registeredDeviceId carry the same hash of the raw device id, and
            // several other fields pass through RightsHelper.encryptContent.
            json.accumulate("deviceId", RightsHelper.sha1HexUtf16Swapped(deviceId));
            json.accumulate("registeredDeviceId", RightsHelper.sha1HexUtf16Swapped(deviceId));
            json.accumulate("deviceInfo", RightsHelper.encryptContent("", deviceId));
            json.accumulate("deviceName", DeviceUtil.getDeviceName());

            json.accumulate("deviceKey", RightsHelper.encryptContent(deviceId,  DeviceUtil.getDeviceKey(devicekey)));
            byte[] encodeKey = AesCrypto.encodeKey(cred.keyBytes);
            json.accumulate("key", RightsHelper.encryptContent(deviceId,  new String(Base64.encode(encodeKey))));

            ActivationTask task = new ActivationTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { context, service, UrlBuilder.DEVICE_URL, json });
        } catch (Throwable e) {
            ErrorLogger.log(5029, e);
        }
    }

    /**
     * Hands the context, service and DEVICE_URL to a DeviceCheckTask on the thread pool, with
     * register passed to the task's constructor; failures to start it are logged.
     */
    public static void checkDevices(Context context, OmcService service, boolean register)
    {
        try
        {
            DeviceCheckTask task = new DeviceCheckTask(register);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[] { context, service, UrlBuilder.DEVICE_URL });
        } catch (Throwable e) {
            ErrorLogger.log(5028, e);
        }
    }

        /**
         * The method depends on the JSON's size: a non-empty object is sent with PUT and an empty
         * one with DELETE, so new JSONObject() deletes the resource. An empty or null url returns
         * false, and success means any 2xx status.
         */
        public final Boolean sendJson(String url, JSONObject json) throws Throwable {
        try{
            if ((url == null) || (url.length() <= 0)) {
                return false;
            }
            HttpMethod method;
            if (json.length() > 0) {
                method = HttpMethod.PUT;
            } else {
                method = HttpMethod.DELETE;
            }
            HttpRequest httpReq = new HttpRequest(method, url, this.httpSession);
            httpReq.setHeader("Content-Type", "application/json");
            UrlSource.sign(this.account, httpReq);
            if (json != null) {
                httpReq.setBody(json.toString());
            }
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(this.context, httpResp);

            return httpResp.getStatusCode() / 100 == 2;
        }
         catch(Throwable e){
           throw e;
        }
    }

    /**
     * Delegates to fetchJsonObject, so it returns null for a non-200 status or a non-JSON body.
     */
    public final JSONObject fetchJson(String url) throws Throwable {
        try
        {
            return fetchJsonObject(url);
        }
        catch(Throwable t){
            throw t;
        }
        }
    /**
     * Behaves like fetchJsonObject but parses a top-level array and does not log before
     * rethrowing.
     */
    public final JSONArray fetchJsonArray(String requestStr)
    throws Throwable
  {
    JSONArray json = null;
      try {
          HttpRequest httpReq = new HttpRequest(HttpMethod.GET, requestStr, this.httpSession);
          UrlSource.sign(this.account, httpReq);
          HttpResponse httpResp = httpReq.execute();
          UrlBuilder.checkResponse(this.context, httpResp);

          if (httpResp.getStatusCode() == HttpURLConnection.HTTP_OK) {
              String contentType = httpResp.getHeader("Content-Type");
              if ((contentType != null) && (contentType.contains("application/json"))) {
                  json = new JSONArray(httpResp.getBody());
              }
          }
      }
      catch (Throwable t){
          throw t;
      }
    return json;
  }

    /**
     * Removes every occurrence of "urn:uuid:", so "urn:uuid:1234" becomes "1234" and ids without
     * the prefix pass through unchanged.
     */
    private static String stripUrnPrefix(String urn)
    {
        return urn.replace("urn:uuid:", "");
    }

    /**
     * Signs a POST to TOKEN_URL, formatted with an empty argument, and returns the body's "token"
     * string only on 200. Any other status returns null, as does any failure, which is logged
     * first.
     */
    public final String fetchToken()
    {
        try {

            String token = null;

            String api = UrlBuilder.TOKEN_URL;
            String request = String.format(api, new Object[] { "" });

            HttpRequest httpReq = new HttpRequest(HttpMethod.POST, request, this.httpSession);
            UrlSource.sign(this.account, httpReq);
            HttpResponse httpResp = httpReq.execute();
            UrlBuilder.checkResponse(this.context, httpResp);

            if (httpResp.getStatusCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject json = new JSONObject(httpResp.getBody());
            token = (String)json.get("token");
            return token;
        } catch (Throwable e) {
            ErrorLogger.log(5033, e);
        }
        return null;
    }



}
