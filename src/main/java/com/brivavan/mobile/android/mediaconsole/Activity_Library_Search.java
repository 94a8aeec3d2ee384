/*
 * Opens a search screen for one library, passing the library, keywords and creator as intent
 * extras. On first creation the search-result fragment declared in the layout runs the search with
 * those extras and leaves the other filters null. A recreated screen does not search again.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaCreator;

/**
 * Searches a library's catalogue for the intent's "Keywords" or "Creator" and shows the results.
 */
public class Activity_Library_Search extends OmcActivity {

    /**
     * Either keywords or creator may be null. The extras are read back in onCreate under these
     * same keys.
     */
    public static void start(Context context, Library library, String keywords, MediaCreator creator) {
        Intent intent = new Intent(context, Activity_Library_Search.class);
        intent.putExtra("Library", library);
        intent.putExtra("Keywords", keywords);
        intent.putExtra("Creator", creator);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_library_search);
        initViews();
        finishSetup();

        // When the screen is recreated, for example after a rotation, the saved state is non-null
        // and no new search is issued.
        if (savedInstanceState == null) {
            Fragment_SearchResult results =
                    (Fragment_SearchResult) getSupportFragmentManager().findFragmentById(R.id.searchResultFragment);
            results.search(getIntent().getParcelableExtra("Library"), getIntent().getStringExtra("Keywords"),
                    getIntent().getParcelableExtra("Creator"), null, null, null, 1);
        }
    }
}
