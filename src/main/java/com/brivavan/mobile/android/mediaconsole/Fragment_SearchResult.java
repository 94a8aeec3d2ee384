/*
 * Lists titles in pages, either as a keyword search within a library or as related titles for one
 * media item. search stores the query parameters and calls loadResults, which asks ApiClient for
 * related titles when mediaItem is set and otherwise runs a search with a page size based on
 * screen width. Results arrive as SearchResult events over the default EventBus, delivered only
 * between onResume and onPause. onEventMainThread renders a result and rebuilds the page spinner,
 * and picking another page calls search again.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.NameIdPair;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.SearchResult;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import unnamed.ApiClient;

public class Fragment_SearchResult extends Fragment
implements AdapterView.OnItemSelectedListener {

    private TextView headerText;
    private TextView countText;
    private ProgressBar progressBar;
    private AutofitRecyclerView resultsList;
    private View rootView;

    private MediaItem mediaItem;
    private Library library;

    private String keywords;
    private MediaCreator mediaCreator;
    private NameIdPair sortOrder;
    private NameIdPair formatFilter;
    private String collectionId;
    private SearchResult searchResult;
    /**
     * 1-based page number sent with the search and kept in step with each result received.
     */
    private int pageNumber = 1;
    /**
     * Set before every load so the first spinner selection event after new results is skipped
     * rather than treated as a user choice.
     */
    private boolean ignoreNextSelection = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_searchresult, container, false);

        headerText = (TextView) rootView.findViewById(R.id.headerText);
        countText = (TextView) rootView.findViewById(R.id.countText);
        resultsList = (AutofitRecyclerView) rootView.findViewById(R.id.resultList);
        progressBar = (ProgressBar) rootView.findViewById(R.id.searchProgressBar);

        // Arguments come from the title details pager. A MediaItem there switches this fragment to
        // related titles.
        if (getArguments() != null) {
            mediaItem = getArguments().getParcelable("MediaItem");
            library = getArguments().getParcelable("Library");

            if (mediaItem != null) {
                loadResults();
            }
        }

        // A SearchResult is saved only once a page has shown; before that there is no query to
        // reload.
        if (savedInstanceState != null) {
            this.library = savedInstanceState.getParcelable("Library");
            this.searchResult = savedInstanceState.getParcelable("SearchResult");
            if (searchResult == null) return rootView;

            // Only the keywords and page are restored. The creator, sort, format and collection
            // fields stay null on the reload.
            this.keywords = searchResult.query;
            this.pageNumber = searchResult.paging.page.value;

            loadResults();
        }

        return rootView;
    }

    private void loadResults() {

        try {
            // Needs at least a library or an item to know what to fetch.
            if ((library == null) && (mediaItem == null)) {
                return;
            }

            // The list is dimmed and the progress bar shown until onEventMainThread receives a
            // result.
            progressBar.setVisibility(View.VISIBLE);
            resultsList.setAlpha(0.5f);

            ignoreNextSelection = true;

            if (mediaItem != null) {
                ApiClient.getInstance().fetchRelatedTitles(mediaItem.libraryKey, mediaItem.id);
            }
            else {
                // Columns that fit the screen width, times 10 rows. For example, a 1080 px screen
                // with 270 px columns gives 4 columns, so 40 titles per page.
                int pageSize = (int) Math.floor(getResources().getDisplayMetrics().widthPixels / resultsList.getColumnWidth());
                pageSize *= 10;

                if (searchResult != null) {
                    // When the page size has changed, the page number is recomputed so the view
                    // stays near the same place in the results: on the page that holds the old
                    // page's first item.
                    if (searchResult.paging.limit.value != pageSize) {
                        // Example: an old limit of 30 on page 3 starts at item 60. With a new size
                        // of 40, the page becomes 60/40+1 = 2, which covers items 40 to 79.
                        int firstItem = (searchResult.paging.page.value - 1) * searchResult.paging.limit.value;
                        pageNumber = firstItem / pageSize + 1;
                    }
                }

                ApiClient.getInstance().searchTitles(
                        library.id, this.keywords, this.mediaCreator, this.sortOrder,
                        this.formatFilter, this.collectionId, this.pageNumber, pageSize);
            }

        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites every query field, so a null argument clears that filter. The page spinner also
     * calls this to change pages.
     */
    public final void search(Library library, String keywords, MediaCreator mediaCreator,
                             NameIdPair sortOrder, NameIdPair formatFilter,
                             String collectionId, int pageNumber) {

        this.library = library;
        this.keywords = keywords;
        this.mediaCreator = mediaCreator;
        this.sortOrder = sortOrder;
        this.formatFilter = formatFilter;
        this.collectionId = collectionId;
        this.pageNumber = pageNumber;

        loadResults();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (ignoreNextSelection) {
            ignoreNextSelection = false;
            return;
        }

        // Spinner positions are 0-based and pages are 1-based. Reselecting the page already shown
        // does nothing.
        if (searchResult.paging.page.value == (position + 1)) {
            return;
        }

        search(library, keywords, mediaCreator, sortOrder, formatFilter, collectionId, position + 1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so results posted while paused are not
        // delivered here.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    /**
     * Shows a page of results posted by ApiClient, and one spinner choice for each page.
     */
    public void onEventMainThread(SearchResult result) {
        searchResult = result;
        pageNumber = result.paging.page.value;

        progressBar.setVisibility(View.GONE);
        resultsList.setAlpha(1f);
        headerText.setText(result.query);
        countText.setText(getResources().getString(R.string.search_count, result.totalItems));
        resultsList.setAdapter(new SearchResultAdapter(library, result.items));

        List<String> pages = new ArrayList<String>();
        // Ceiling division with at least one page. For example, 95 items at 40 per page give
        // (95+39)/40 = 3 pages, and 0 items still give 1.
        int pageCount = Math.max(1, (result.totalItems + result.paging.limit.value - 1) / result.paging.limit.value);
        for (int i = 1; i <= pageCount; i++) {
            pages.add(getResources().getString(R.string.search_page, i));
        }
        Spinner pageSpinner = (Spinner) rootView.findViewById(R.id.pageSpinner);
        pageSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, pages));
        // Any selection event this triggers is absorbed by ignoreNextSelection.
        pageSpinner.setSelection(pageNumber - 1);
        pageSpinner.setOnItemSelectedListener(this);
    }

    public void onSaveInstanceState(Bundle outState) {

        outState.putParcelable("Library", this.library);
        // Null until the first result arrives, which onCreateView treats as nothing to reload.
        outState.putParcelable("SearchResult", this.searchResult);

        super.onSaveInstanceState(outState);
    }

}
