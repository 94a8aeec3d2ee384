/*
 * Shows the user's bookshelf as a grid with one extra source tile after the items, plus a filter
 * spinner in the action bar. onStart binds OmcService through BookshelfServiceConnection. Once a
 * service is set, onResume starts the BookshelfLoader the first time and asks it to reload on
 * later resumes. onLoadFinished stores loadedItems, flags a spinner rebuild and starts an
 * UpdateThread. The static refreshGrid rebuilds the spinner when flagged and pushes displayedItems
 * into the adapter. Taps, long presses and messages that reach handleUpdateMessage are turned into
 * dialogs, opened titles, worker threads or sync overlay updates.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.BookshelfNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DialogManager;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.OmcGridView;
import com.brivavan.mobile.android.mediaconsole.framework.SortOrder;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

import unnamed.Analytics;
import unnamed.AnalyticsEvent;
import unnamed.AppSettings;
import unnamed.ErrorLogger;
import unnamed.LibrarySyncTask;
import unnamed.OmcDialogs;
import unnamed.ServiceBinder;
import unnamed.ToastUtils;

public class Fragment_BookshelfGrid extends Fragment implements
        LoaderManager.LoaderCallbacks<List<MediaNugget>>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        AdapterView.OnItemSelectedListener {

    /**
     * Holds the Title default only until onCreateView replaces it with the sort type saved in
     * AppSettings.
     */
    public SortOrder sortOrder = SortOrder.Title;

    /**
     * Id of the chosen filter spinner entry. -1 counts as no filter: refreshGrid then shows the
     * general empty message instead of the filtered one.
     */
    Integer selectedSpinnerId = -1;
    /**
     * Null until the service is bound. onResume loads nothing and startLibrarySync does nothing
     * while it is null.
     */
    OmcService service;
    /**
     * Created once by initLoader in onResume. Later resumes and setNeedsRebuild call
     * onContentChanged on it to force a fresh load.
     */
    BookshelfLoader loader = null;

    public View rootView = null;
    /**
     * Static, so every instance of this fragment shares one handler. onResume replaces it and
     * onPause clears it, so it is null whenever no instance is resumed. The dialogs opened from
     * handleUpdateMessage receive whatever value it holds at that moment.
     */
    static UpdateHandler updateHandler;
    BookshelfGridAdapter gridAdapter;
    View loadingView;
    TextView emptyText;
    public OmcGridView gridView;
    public View progressOverlay = null;
    public TextView progressText = null;
    ActionBar actionBar;

    /**
     * Raw loader output. The spinner adapter is built from it, while displayedItems is the list
     * that the grid shows and that clicks and messages index by position.
     */
    public List<MediaNugget> loadedItems = new ArrayList<MediaNugget>();
    public List<MediaNugget> displayedItems = new ArrayList<MediaNugget>();
    /**
     * When true, the next refreshGrid rebuilds the filter spinner from loadedItems and then clears
     * the flag. It starts true so the first refresh always builds the spinner.
     */
    Boolean needsRebuild = Boolean.valueOf(true);

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<List<MediaNugget>> onCreateLoader(int id,
                                                    Bundle args) {
		// A new loader means new items, so the spinner must be rebuilt. The loader captures the
		// service as it is now, which is why onResume only calls initLoader once a service exists.
		needsRebuild = true;
		return new BookshelfLoader(getActivity(), service);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // Read before the views exist so that refreshGrid can preselect the saved filter when it
        // first builds the spinner.
        selectedSpinnerId = AppSettings.getCollectionFilter(getActivity());
		rootView = inflater.inflate(R.layout.fragment_collection_grid, container, false);

		loadingView = rootView.findViewById(R.id.loadingView);
		emptyText = (TextView) rootView.findViewById(R.id.emptyMessage);
		gridView = (OmcGridView) rootView.findViewById(R.id.cardGrid);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnItemClickListener(this);

        progressOverlay = rootView.findViewById(R.id.processingOverlay);
        progressText = (TextView) rootView.findViewById(R.id.processingText);

        sortOrder = AppSettings.getCollectionSortType(getActivity());

		return rootView;
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {

        Activity activity = getActivity();

        // Clicks are ignored while the activity is busy or when the position is past the library
        // tile that follows displayedItems.
        if ((activity != null) && !((OmcActivity) activity).isBusy && (position != -1) && (position <= displayedItems.size())) {

            // The adapter's last position holds the SourceNugget tile. For example, with 3
            // displayed items getCount is 4, so position 3 takes this branch.
            if (position == parent.getCount() - 1) {
                // Source Nugget
                try {
                    final SourceNugget source = (SourceNugget) parent.getItemAtPosition(position);
                    // With no source or a sourceId of -1, source setup opens. Otherwise an in-app
                    // source opens through the service, and any other source passes its websiteUrl
                    // to openUrl. Exceptions here are swallowed, so a bad tile does nothing.
                    if ((source == null) || (source.sourceId == -1)) {
                        ToastUtils.openSourceSetup(activity);
                    }
                    else if (source.inApp) {
                        ToastUtils.openSource(activity, source, service);
                    }
                    else {
                        ToastUtils.openUrl(activity, source.websiteUrl);
                    }
                } catch (Throwable e) {
                }


            } else {

                // Media Nugget
			final MediaNugget nugget = displayedItems.get(position);
			final OmcActivity omcActivity = (OmcActivity) getActivity();

            // Compares exact classes, so a subclass of BookshelfNugget would not take the
            // bookshelf branch.
            boolean isBookshelf = nugget.getClass().equals(BookshelfNugget.class);

			// The checks run in a fixed order: options dialog first, then the unavailable notice,
			// then bookshelf removal. Only after these does a title open, which needs streaming
			// video or at least one downloaded part. Anything left gets the borrow status dialog.
			if (nugget.needsOptionsDialog()) {
                omcActivity.dialogManager.show(OmcDialogs.showMediaOptions(omcActivity, nugget, service));
			} else if (!nugget.isAvailable(omcActivity)) {
				// Nugget is unavailable, show the error dialog
                omcActivity.dialogManager.show(OmcDialogs.showUnavailableNotice(omcActivity, nugget));
            } else {
                if (isBookshelf) {
                    BookshelfNugget bookshelfNugget = (BookshelfNugget) nugget;
                    omcActivity.dialogManager.show(OmcDialogs.showBookshelfRemoveConfirm(omcActivity, position, bookshelfNugget, updateHandler));

                }
                else if (nugget.type.equals(ContentType.VideoStreaming) || (nugget.downloadedPartCount != 0)) {
					// Open the title
					Analytics.logEvent(getActivity(), AnalyticsEvent.Title_Open, nugget.type, nugget.title);
					// Only these three formats open anything. Any other type is logged as opened
					// but shows nothing.
					switch (nugget.type) {
					case Audiobook:
						ToastUtils.openAudiobook(getActivity(), nugget, service);
						break;
					case eBook:
						ToastUtils.openEbook(getActivity(), nugget, -1,
                                0.0f, true, service);
						break;
					case VideoStreaming:
						ToastUtils.openStreaming(getActivity(), nugget, null, service);
						break;
					default:
						break;
					}
				} else {
                    // Reached when the title is not streaming and no part is downloaded. The
                    // handler is passed so the dialog can post back into handleUpdateMessage.
                    omcActivity.dialogManager.show(OmcDialogs.showBorrowStatus(omcActivity, nugget,
                            service, updateHandler));
                }
            }
        }
        }
    }

    /**
     * Acts only when the grid is fully opaque, and the grid stays at 0.5 alpha until refreshGrid
     * animates it back to 1 after a load. It also ignores the trailing source tile. The press is
     * forwarded to the card's delete button only if that button is visible. Returning true
     * consumes the long press in every case, so no item click follows it.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {

        if ((gridView.getAlpha() == 1.0f) && (position < (parent.getCount() - 1))) {
            // Fire the Delete click event
            View deleteButton = view.findViewById(R.id.mediaNuggetDeleteButton);
            if (deleteButton.getVisibility() == View.VISIBLE) {
                deleteButton.performClick();
            }
        }

        return true;
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
		// Only a real change of id reruns the update thread and persists the filter. For example,
		// if the saved id 9 is no longer listed, refreshGrid selects index 0. Its id differs from
		// 9, so this branch runs and saves that id instead.
		if (selectedSpinnerId != (int) id) {
			selectedSpinnerId = (int) id;
			startUpdateThread();
            AppSettings.setCollectionFilter(getActivity(), selectedSpinnerId);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<MediaNugget>> loader) {
		// No action needed
	}

	@Override
	public void onLoadFinished(Loader<List<MediaNugget>> loader,
			List<MediaNugget> data) {

        // Replaces the list outright. The previous list object is not reused.
        loadedItems = data;
        // A reload follows each sync's end, which hides the pull-down's "Syncing…" overlay.
        progressOverlay.setVisibility(View.GONE);

		// New data can change the filter choices, so the spinner is rebuilt on the next refresh.
		needsRebuild = true;
		startUpdateThread();
	}


	@Override
    public void onNothingSelected(AdapterView<?> parent) {
        // No action needed
    }

	@Override
	public void onPause() {
	    // Pending messages are dropped before the static handler is discarded, so none of them run
	    // against a paused fragment.
	    if (updateHandler != null) {
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
		super.onPause();
	}

	@Override
	public void onResume() {
        super.onResume();
        // A fresh handler is created on every resume and also given to the grid view, so both post
        // to the same live handler.
        updateHandler = new UpdateHandler(this);
        gridView.handler = updateHandler;
		// The grid is dimmed only for the first load. Its 0.5 alpha also blocks long presses until
		// refreshGrid restores full opacity.
		if (service != null) {
			if (loader != null) {
                loader.onContentChanged();
            } else {
				gridView.setAlpha(0.5f);
                loader = (BookshelfLoader) getLoaderManager().initLoader(0, null, this);
			}
		}

	}

	@Override
	public void onStart() {

		// Get the Service Binding Intent
        super.onStart();
		// Binding in onStart and unbinding in onStop ties the service connection to the fragment's
		// visible lifetime. BIND_AUTO_CREATE starts the service if it is not running.
		Intent intent = new Intent();
		intent.setClass(getActivity(), OmcService.class);
		getActivity().bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
	    ServiceBinder.unbind(getActivity(), serviceConnection);
		super.onStop();
	}

    /**
     * Stores the flag and, if a loader exists, forces a reload. If that fails, the grid is
     * revealed and the loading view hidden so the screen is not left dimmed.
     */
    public final void setNeedsRebuild(Boolean value) {

        try {
            this.needsRebuild = value;
            if (loader != null) {
                loader.onContentChanged();
            }
        } catch (Exception e) {
          gridView.setVisibility(View.VISIBLE);
          gridView.setAlpha(1.0f);
          loadingView.setVisibility(View.GONE);
        }

	}

	/**
	 * Runs at one step below normal priority so the background work yields to the UI thread. A new
	 * thread is started on every call.
	 */
	private void startUpdateThread() {
        Thread updateThread = new UpdateThread(this);
        updateThread.setPriority(Thread.NORM_PRIORITY - 1);
        updateThread.start();
	}

    // Handles the messages posted to the grid's UpdateHandler
    static void handleUpdateMessage(Fragment_BookshelfGrid grid, Message message) {
        try {
            if (message == null || message.arg1 < 0) {
                return;
            }
            OmcActivity activity = (OmcActivity) grid.getActivity();
            switch (message.what) {
                // Starts a NuggetActionThread for the position in arg1.
                case 8880001: {
                    Thread thread = new NuggetActionThread(grid, message.arg1);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                    return;
                }
                case 8880002: {
                    // The nugget arrives in obj. Its card view is found by cardId as tag and made
                    // visible before the BookshelfActionThread starts.
                    BookshelfNugget shelfNugget = (BookshelfNugget) message.obj;
                    View nuggetView = grid.gridView.findViewWithTag(shelfNugget.cardId);
                    if (nuggetView != null) {
                        nuggetView.setVisibility(View.VISIBLE);
                    }
                    new BookshelfActionThread(grid, shelfNugget, activity).start();
                    return;
                }
                case 8880008: {
                    // Looks up the item by position and shows a confirm dialog that posts back
                    // through the static handler.
                    MediaNugget nugget = grid.displayedItems.get(message.arg1);
                    OmcDialogs.showAcquireConfirm(activity, updateHandler, nugget);
                    return;
                }
                case 8880009: {
                    MediaNugget nugget = grid.displayedItems.get(message.arg1);
                    // The item's source is looked up in the service by its sourceId, so this needs
                    // a bound service.
                    OmcDialogs.showItemActions(activity, nugget, grid.service.getSourceById(nugget.sourceId.intValue()));
                    return;
                }
                case 8880010: {
                    // Starts a NuggetRefreshThread for the position in arg1.
                    Thread thread = new NuggetRefreshThread(grid, message.arg1);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    thread.start();
                    return;
                }
                case 8880011: {
                    MediaNugget nugget = grid.displayedItems.get(message.arg1);
                    OmcDialogs.showDeleteConfirm(activity, updateHandler, nugget, false);
                    return;
                }
                case 8880014:
                    grid.service.refreshAll();
                    return;
                case 22211188:
                    // Keeps the overlay's bottom edge at the pull distance. For example, with
                    // scrollY of -120 and an overlay height of 80, Y is 40. An arg2 of 0 hides the
                    // overlay.
                    grid.progressOverlay.setY(Math.abs(grid.gridView.getScrollY()) - grid.progressOverlay.getHeight());
                    grid.progressOverlay.setVisibility(message.arg2 == 0 ? View.GONE : View.VISIBLE);
                    grid.progressText.setText(R.string.pull_to_sync);
                    return;
                case 22211189:
                    grid.progressOverlay.setVisibility(View.VISIBLE);
                    // Here arg2 carries the pull offset directly, and the overlay is forced
                    // visible.
                    grid.progressOverlay.setY(message.arg2 - grid.progressOverlay.getHeight());
                    grid.progressText.setText(R.string.release_to_sync);
                    return;
                case 22211190:
                    grid.progressOverlay.setVisibility(View.VISIBLE);
                    grid.progressOverlay.setY(message.arg2 - grid.progressOverlay.getHeight());
                    grid.progressText.setText(R.string.syncing);
                    // Unlike the two preceding codes, this one also starts a sync on the service.
                    grid.service.startSync();
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Runs only when auto-sync is on and the service is bound. The task receives its arguments as
     * one array: service, activity, then dialog manager. Failures are logged rather than thrown.
     */
    static void startLibrarySync(Fragment_BookshelfGrid grid) {
        try {
            if (AppSettings.isAutoSync(grid.getActivity()) && grid.service != null) {
                new LibrarySyncTask().execute(new Object[]{grid.service, grid.getActivity(), ((OmcActivity) grid.getActivity()).dialogManager});
            }
        } catch (Throwable e) {
            ErrorLogger.log(1089, e);
        }
    }

    static void refreshGrid(Fragment_BookshelfGrid grid) {
        Context activity = grid.getActivity();
        if (activity != null && grid.gridView != null) {
            if (grid.needsRebuild) {
                try {
                    OmcActivity omcActivity = (OmcActivity) grid.getActivity();
                    // The action bar is looked up once, cached and shown. Later rebuilds reuse the
                    // cached reference.
                    if (grid.actionBar == null) {
                        grid.actionBar = omcActivity.getSupportActionBar();
                        grid.actionBar.show();
                    }
                    if (grid.actionBar != null && grid.loadedItems != null) {
                        ListAdapter adapter = new FilterSpinnerAdapter(omcActivity, grid.loadedItems);
                        // Select the saved filter, or the first entry when it is not listed
                        int selection = 0;
                        // For example, with entry ids [-1, 4, 7], a saved id of 7 selects index 2.
                        for (int index = 0; index < adapter.getCount(); index++) {
                            if (adapter.getItemId(index) == grid.selectedSpinnerId.intValue()) {
                                selection = index;
                                break;
                            }
                        }
                        Spinner spinner = (Spinner) omcActivity.actionBarView.findViewById(R.id.bookshelf_filter_spinner);
                        spinner.setAdapter((SpinnerAdapter) adapter);
                        spinner.setSelection(selection);
                        // The listener is attached after setSelection, so onItemSelected compares
                        // the selected id with selectedSpinnerId before doing any work.
                        spinner.setOnItemSelectedListener(grid);
                        spinner.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable e) {
                }
                // Cleared even if the spinner setup threw, so a failed setup is not retried until
                // the next load sets the flag again.
                grid.needsRebuild = false;
            }
            try {
                grid.gridView.setNumColumns(GridView.AUTO_FIT);
                grid.gridView.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
                // The adapter is created once per fragment. Later refreshes only swap its items
                // and notify it.
                if (grid.gridAdapter == null) {
                    DialogManager dialogManager = ((OmcActivity) activity).dialogManager;
                    grid.gridView.getWidth();
                    grid.gridAdapter = new BookshelfGridAdapter(activity, grid.displayedItems, grid.service, updateHandler);
                    grid.gridView.setAdapter(grid.gridAdapter);
                } else {
                    grid.gridAdapter.setItems(grid.displayedItems);
                    grid.gridAdapter.notifyDataSetChanged();
                }
                grid.gridView.config = OmcApplication.getInstance().getConfig();
            } catch (Exception e) {
            }
            // Exactly one of the grid and the empty message is visible, depending on whether
            // displayedItems is empty.
            grid.gridView.setVisibility(grid.displayedItems.size() > 0 ? View.VISIBLE : View.GONE);
            String emptyMessage;
            if (grid.selectedSpinnerId != null && grid.selectedSpinnerId.intValue() != -1) {
                emptyMessage = activity.getString(R.string.bookshelf_filter_empty);
            } else {
                emptyMessage = activity.getString(R.string.bookshelf_empty);
            }
            grid.emptyText.setText(emptyMessage);
            grid.emptyText.setVisibility(grid.displayedItems.size() == 0 ? View.VISIBLE : View.GONE);
            grid.loadingView.setVisibility(View.GONE);
            // Fades the grid back from the 0.5 alpha set in onResume, which also allows long
            // presses again.
            grid.gridView.animate().alpha(1.0f);
            // The extra works once: it is set to false and written back to the activity before the
            // alternate view opens, so later refreshes skip it.
            Intent intent = grid.getActivity().getIntent();
            if (intent.getBooleanExtra("com.brivavan.mobile.android.mediaconsole.showAlternateView", false)) {
                intent.putExtra("com.brivavan.mobile.android.mediaconsole.showAlternateView", false);
                grid.getActivity().setIntent(intent);
                ToastUtils.showAlternateView(grid.getActivity());
            }
        }
    }

	/**
	 * Built during construction with this fragment, so onStart can bind it at any time.
	 */
	private ServiceConnection serviceConnection = new BookshelfServiceConnection(this);

}
