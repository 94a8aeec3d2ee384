/*
 * Holds one Retrofit-built CatalogueService for the process, reached through getInstance. Its
 * public methods turn app objects into query values and start asynchronous GETs. Searches and
 * related titles share one ResultPoster, which posts the SearchResult to the default EventBus on
 * success and only logs a failure, so subscribers get no event when a request fails. Library and
 * title calls pass the caller's callback straight to Retrofit. CatalogueEndpoint looks up the base
 * URL each time a request is made.
 */
package unnamed;

import android.util.Log;

import com.brivavan.mobile.android.mediaconsole.OmcApplication;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.NameIdPair;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.SearchResult;

import de.greenrobot.event.EventBus;
import retrofit.Callback;
import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Client of the library catalogue API. Searches and related titles are posted on the event bus
 * as a SearchResult; a library and a title's details go to the caller's callback.
 */
public final class ApiClient {

    interface CatalogueService {

        @GET("/libraries/{libraryId}")
        void fetchLibrary(@Path("libraryId") String libraryKey, Callback<Library> callback);

        /**
         * page and perPage are primitives, so they are sent on every search; the string filters
         * may be null.
         */
        @GET("/libraries/{libraryId}/media")
        void searchTitles(@Path("libraryId") String libraryId, @Query("query") String keywords,
                          @Query("creator") String creator, @Query("sort") String sort,
                          @Query("format") String format, @Query("collection") String collectionId,
                          @Query("page") int page, @Query("perPage") int perPage,
                          Callback<SearchResult> callback);

        @GET("/libraries/{libraryId}/media/{titleId}/related")
        void fetchRelatedTitles(@Path("libraryId") String libraryKey, @Path("titleId") String titleId,
                                Callback<SearchResult> callback);

        @GET("/libraries/{libraryId}/media/{titleId}")
        void fetchMediaItem(@Path("libraryId") String libraryId, @Path("titleId") String titleId,
                            Callback<MediaItem> callback);
    }

    /**
     * Created on the first getInstance call; no request can be made before then.
     */
    private static ApiClient instance = null;

    /**
     * The adapter and its service are built once, when the single instance is constructed.
     */
    private final CatalogueService service = new RestAdapter.Builder()
            .setEndpoint(new CatalogueEndpoint())
            .build()
            .create(CatalogueService.class);

    /**
     * Stateless and shared, so a related-titles result and a search result arrive as the same
     * event type, and subscribers cannot tell which request produced one.
     */
    private final Callback<SearchResult> resultPoster = new ResultPoster();

    /**
     * synchronized keeps two threads from both seeing null and each building a client.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Null choices leave the search unfiltered and in the catalogue's own order. Pages start at 1.
     */
    public void searchTitles(String libraryId, String keywords, MediaCreator creator, NameIdPair sortOrder,
                             NameIdPair formatFilter, String collectionId, int page, int pageSize) {
        // The creator is sent by name, sort and format by id; for example, a null sortOrder gives
        // a null sort, which Retrofit leaves out of the query.
        service.searchTitles(libraryId, keywords, (creator != null) ? creator.name : null,
                (sortOrder != null) ? sortOrder.id : null, (formatFilter != null) ? formatFilter.id : null,
                collectionId, page, pageSize, resultPoster);
    }

    public void fetchLibrary(String libraryKey, Callback<Library> callback) {
        service.fetchLibrary(libraryKey, callback);
    }

    public void fetchRelatedTitles(String libraryKey, String titleId) {
        service.fetchRelatedTitles(libraryKey, titleId, resultPoster);
    }

    public void fetchMediaItem(String libraryId, String titleId, Callback<MediaItem> callback) {
        service.fetchMediaItem(libraryId, titleId, callback);
    }

    private static final class ResultPoster implements Callback<SearchResult> {

        @Override
        public void success(SearchResult result, Response response) {
            EventBus.getDefault().post(result);
        }

        @Override
        public void failure(RetrofitError error) {
            // No event is posted here, so a failed search or related-titles request reaches its
            // subscribers as silence.
            Log.w("ApiClient", "catalogue request failed: " + error.getUrl(), error);
        }
    }

    /**
     * The API's address is read from the server setting on each request, so a changed setting
     * takes effect at once.
     */
    private static final class CatalogueEndpoint implements Endpoint {

        @Override
        public String getUrl() {
            // The application object serves as the context because the endpoint has none of its
            // own.
            return UrlBuilder.getCatalogueUrl(OmcApplication.getInstance());
        }

        @Override
        public String getName() {
            return "catalogue";
        }
    }
}
