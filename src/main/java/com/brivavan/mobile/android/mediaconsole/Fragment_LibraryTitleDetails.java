/*
 * Shows one library title: a header with title, subtitle, creator, format, cover and two action
 * buttons, above a three-tab pager. onCreateView binds the views and must run before
 * populateViews, which reads all of them. loadTitle stores the library and asks ApiClient for the
 * MediaItem, giving detailCallback to receive it. populateViews fills the header from mediaItem
 * and library and builds the about, formats and recommended pages. On recreation, the saved
 * library and item are read back and the views repopulated straight away.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.Library;
import com.brivavan.mobile.android.mediaconsole.thunder.framework.MediaItem;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;

import unnamed.ApiClient;
import unnamed.ConnectionCheck;
import unnamed.CoverRequestListener;
import unnamed.ImageRequester;

public class Fragment_LibraryTitleDetails extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Null until a title arrives or is restored. populateViews does nothing while it is null.
     */
    MediaItem mediaItem;
    /**
     * Supplies the primary and secondary colors used for the buttons and the tab indicator, so
     * populateViews needs it non-null.
     */
    Library library;

    private View rootView;
    private View headerLayout;
    private TextView titleView;
    private TextView subtitleView;
    private TextView creatorView;
    private TextView formatView;
    private ImageView formatIcon;
    ImageView coverImage;
    private Button primaryButton;
    private Button secondaryButton;
    private Drawable placeholderImage;
    private SlidingTabLayout tabLayout;

    /**
     * Rebuilt on each populateViews call, in the same order as the tab titles.
     */
    private List<android.support.v4.app.Fragment> pageFragments = null;

    /**
     * One listener serves the creator text and both buttons.
     */
    private View.OnClickListener clickHandler = new ClickHandlerImpl(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    final void populateViews() {

        final OmcActivity activity = (OmcActivity) getActivity();

        if (mediaItem == null) {
            return;
        }

        titleView.setText(mediaItem.title);

        subtitleView.setText(mediaItem.subtitle);
        // Hidden when the subtitle is null or empty, so no blank line is left in the header.
        subtitleView.setVisibility((mediaItem.subtitle != null) && (mediaItem.subtitle.length() > 0) ? View.VISIBLE : View.GONE);

        if ((mediaItem.creator != null) && (mediaItem.creator.length() > 0)) {
            // The name is wrapped in bold markup and passed through ConnectionCheck.decode for
            // display. The plain name is kept as the view's tag for the click handler.
            String creatorText = String.format("by <b>%s</>", mediaItem.creator);
            creatorView.setText(ConnectionCheck.decode(creatorText));
            creatorView.setTag(mediaItem.creator);
        }

        // An available title shows Borrow in the library's primary color. Otherwise it shows Place
        // Hold in the app's own primary_color.
        primaryButton.setText(mediaItem.isAvailable ? "Borrow" : "Place Hold");
        primaryButton.setBackgroundColor(
                        mediaItem.isAvailable ? Color.parseColor(library.colors.primary.value) : activity.getResources().getColor(R.color.primary_color));

        secondaryButton.setBackgroundColor(Color.parseColor(library.colors.secondary.value));

        // A cover is requested only for a non-empty main URL. Uri.encode leaves the listed
        // characters as they are, so already-escaped %XX sequences and URL separators survive. A
        // space, for example, becomes %20.
        if ((mediaItem.covers.main != null) && (mediaItem.covers.main.url != null) &&
                (mediaItem.covers.main.url.length() > 0)) {

            ImageRequester
                    .with(activity)
                    .load(Uri.encode(mediaItem.covers.main.url, "@#&=*+-_.,:!?()/~'%"))
                    .build()
                    .into(coverImage, coverRequestListener);
        }
        else {
            // No image request is made on this path, so the activity is told the cover is ready
            // right here.
            coverImage.setImageDrawable(placeholderImage);
            ((Activity_Library_TitleDetails) getActivity()).onCoverReady(coverImage);
        }

        // Formats other than these three leave the icon and text as the layout set them.
        switch (mediaItem.format) {
            case eBook:
                formatIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_omc_book));
                formatView.setText(ContentType.eBook.name());
                break;
            case Audiobook:
                formatIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_omc_audio));
                formatView.setText(ContentType.Audiobook.name());
                break;
            case VideoStreaming:
                formatIcon.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_omc_video));
                formatView.setText(ContentType.VideoStreaming.name());
                break;
            default:
                break;
        }

        // All three pages share one argument bundle holding the item and the library. Given a
        // MediaItem, Fragment_SearchResult loads related titles instead of running a keyword
        // search.
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.tabbedPanelPager);
        pageFragments = new ArrayList<android.support.v4.app.Fragment>();

        Bundle args = new Bundle();
        args.putParcelable("MediaItem", mediaItem);
        args.putParcelable("Library", library);

        TitleInfoFragment infoFragment = new TitleInfoFragment();
        infoFragment.setArguments(args);

        TitleFormatsFragment formatsFragment = new TitleFormatsFragment();
        formatsFragment.setArguments(args);

        Fragment_SearchResult recommendedFragment = new Fragment_SearchResult();
        recommendedFragment.setArguments(args);

        pageFragments.add(infoFragment);
        pageFragments.add(formatsFragment);
        pageFragments.add(recommendedFragment);

        List<String> titles = new ArrayList<String>();
        titles.add(activity.getResources().getString(R.string.title_details_about));
        titles.add(activity.getResources().getString(R.string.title_details_formats));
        // Unlike the other two, this tab title is a literal rather than a string resource.
        titles.add("Recommended");

        TitlePagerAdapter pagerAdapter =
                new TitlePagerAdapter(activity.getSupportFragmentManager(), pageFragments, titles);
        pager.addOnPageChangeListener(this);
        // Opens on the first tab, About.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);

        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabbedPanelSlidingTabs);
        // The tab layout and indicator color are set before prepareTabs, and the pager is attached
        // last.
        tabLayout.setTabViewLayout(R.layout.tab_indicator_item);
        tabLayout.setIndicatorColors(new int[] {
                Color.parseColor(library.colors.primary.value)
        });
        tabLayout.prepareTabs();
        tabLayout.setViewPager(pager);

        // Stops the spinner that loadTitle started.
        activity.setProgressBarIndeterminateVisibility(false);
    }

    CoverRequestListener coverRequestListener = new CoverRequestListenerImpl(this);

    public final void loadTitle(Library library, String titleId) {

        // A null library or title id is ignored without showing the spinner.
        if ((library == null) || (titleId == null)) {
            return;
        }

        try {
            this.library = library;
            // The spinner stays on until populateViews turns it off. Errors from the fetch call
            // are only printed.
            getActivity().setProgressBarIndeterminateVisibility(true);
            ApiClient.getInstance().fetchMediaItem(library.id, titleId, this.detailCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    Callback<MediaItem> detailCallback = new DetailCallbackImpl(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_titledetails_about, container, false);

        headerLayout = rootView.findViewById(R.id.pane_coverBar);
        titleView = (TextView) rootView.findViewById(R.id.pane_titleText);
        subtitleView = (TextView) rootView.findViewById(R.id.pane_subtitleText);
        creatorView = (TextView) rootView.findViewById(R.id.pane_creatorText);
        creatorView.setOnClickListener(clickHandler);

        primaryButton = (Button) rootView.findViewById(R.id.primaryButton);
        primaryButton.setOnClickListener(clickHandler);
        secondaryButton = (Button) rootView.findViewById(R.id.secondaryButton);
        secondaryButton.setOnClickListener(clickHandler);

        coverImage = (ImageView) rootView.findViewById(R.id.pane_coverImage);
        formatIcon = (ImageView) rootView.findViewById(R.id.pane_formatIcon);
        formatView = (TextView) rootView.findViewById(R.id.pane_formatText);
        placeholderImage = getResources().getDrawable(R.drawable.ic_omc_placeholder_book);

        // Names used for shared-element transitions. An entering transition matches views by these
        // exact strings.
        android.support.v4.view.ViewCompat.setTransitionName(coverImage, "detail:header:image");
        android.support.v4.view.ViewCompat.setTransitionName(titleView, "detail:header:title");
        android.support.v4.view.ViewCompat.setTransitionName(creatorView, "detail:header:creator");
        android.support.v4.view.ViewCompat.setTransitionName(primaryButton, "detail:header:status");
        android.support.v4.view.ViewCompat.setTransitionName(formatIcon, "detail:header:formaticon");
        android.support.v4.view.ViewCompat.setTransitionName(formatView, "detail:header:format");

        // Only a recreated fragment populates here. A new one waits for loadTitle.
        if (savedInstanceState != null) {
            library = savedInstanceState.getParcelable("Library");
            mediaItem = savedInstanceState.getParcelable("MediaItem");

            populateViews();
        }

        return rootView;
    }

    @Override
    public final void onPageSelected(int position) {
        // not used
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        // not used
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {

        // Uses the same keys that onCreateView reads back.
        outState.putParcelable("Library", this.library);
        outState.putParcelable("MediaItem", this.mediaItem);

        super.onSaveInstanceState(outState);
    }

}
