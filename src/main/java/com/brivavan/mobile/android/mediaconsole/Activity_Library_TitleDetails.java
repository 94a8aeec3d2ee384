/*
 * Opens the details of one catalogue title, passing the library and the title id as extras. On
 * first creation the details fragment declared in the layout loads that title. The enter
 * transition is postponed before the content view is set and resumes only when onCoverReady is
 * called, so it runs once the cover image is shown.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;

/**
 * Shows the details of one title of a library's catalogue, named by the intent's "Library" and
 * "TitleId". The enter transition waits until the cover is shown.
 */
public class Activity_Library_TitleDetails extends OmcActivity {

    public static void start(Context context, Library library, String titleId) {
        Intent intent = new Intent(context, Activity_Library_TitleDetails.class);
        intent.putExtra("Library", library);
        intent.putExtra("TitleId", titleId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The postponement is requested before setContentView. The transition stays held until
        // onCoverReady calls supportStartPostponedEnterTransition.
        supportPostponeEnterTransition();
        setContentView(R.layout.activity_library_titledetails);
        initViews();
        finishSetup();

        // On first creation only; a recreated screen does not ask the fragment to load again.
        if (savedInstanceState == null) {
            Fragment_LibraryTitleDetails details =
                    (Fragment_LibraryTitleDetails) getFragmentManager().findFragmentById(R.id.titleDetailsFragment);
            details.loadTitle(getIntent().getParcelableExtra("Library"), getIntent().getStringExtra("TitleId"));
        }
    }

    /**
     * Called when the cover is shown. It resumes the enter transition postponed in onCreate.
     */
    public void onCoverReady(ImageView coverImage) {
        supportStartPostponedEnterTransition();
    }
}
