/*
 * Widget provider that stores the media id, part, position and play state from incoming broadcasts
 * in its fields, then starts a background update thread. refreshWidget loads the media and its
 * last bookmark, plus either the part durations or an opened EPUB. getProgressText turns those
 * into a percentage string. onReceive and the update thread share these fields. startUpdate starts
 * a new thread only when none is alive.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import com.brivavan.mobile.android.epub.EpubBook;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorLogger;
import unnamed.MediaDatabase;
import unnamed.ProgressCalculator;

public class OmcAppWidgetProviderLarge extends AppWidgetProvider {

	/**
	 * -1 means no media was named; refreshWidget then falls back to the stored resume position.
	 */
	int mediaId = -1;
	int partIndex = -1;
	/**
	 * Also overwritten by getProgressText with a progress fraction.
	 */
	float position = -1;
	Spanned spannedTitle = null;
	Spanned spannedAuthor = null;
	Spanned spannedDetail = null;
	String placeholder = "";

	MediaNugget media = null;
	EpubBook epubReader = null;
	List<Integer> partDurations = null;
	BookmarkNugget bookmark = null;

	Context appContext = null;
	Boolean playing = false;

	// Database objects
	private MediaDatabase database = null;

	private Thread updateThread = null;

	boolean syncing = false;

	Runnable updateTask = new PendingRunnable(this);




	/**
	 * Opens the database on first use. It stops if no media is found, loads part durations for
	 * non-eBook media, and opens the first part as an EPUB only when that part is downloaded.
	 */
	final void refreshWidget() {

		try {
			if (this.database == null) this.database = new MediaDatabase(OmcAppWidgetProviderLarge.this.appContext);
			this.database.openReadableDatabase();

			if (this.mediaId == -1) this.mediaId = this.database.getResumePosition(OmcAppWidgetProviderLarge.this.appContext);
			this.media = this.database.getMedia(this.mediaId);

			this.bookmark = this.database.getLastBookmark(this.mediaId);

			if (this.media == null) return;

			if (!this.media.type.equals(ContentType.eBook)) {
				this.loadPartDurations();
				return;
			}
		}
		catch (Throwable e) {
			ErrorLogger.log(5001, e);
			return;
		}

		try {
			List<PartNugget> parts = database.getParts(this.mediaId);

			// An empty part list throws here, and the throw is caught.
			if (parts.get(0).downloadState == DownloadState.Downloaded) {
				this.epubReader = new EpubBook(this.appContext, new File(parts.get(0).fullPath));
				epubReader.open(this.appContext, false);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}




	/**
	 * Keeps durations in part order, so index i belongs to part number i+1. If getParts throws,
	 * the previous list is kept.
	 */
	private void loadPartDurations() {

		try {
			List<PartNugget> dbParts = this.database.getParts(this.mediaId);

			this.partDurations = new ArrayList<Integer>();
			for (PartNugget part : dbParts) {
				this.partDurations.add(part.length);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}




	private void startUpdate() {

		if (this.updateThread == null || !this.updateThread.isAlive()) {
			this.updateThread = new WidgetUpdateThread(this);
			this.updateThread.setName("widgetUpdate");
			this.updateThread.setPriority(Thread.NORM_PRIORITY - 1);
			this.updateThread.start();
		}
	}




	/**
	 * Requires media to be loaded. For an eBook, the percent from ProgressCalculator becomes a
	 * fraction and the reader is then closed.
	 */
	static String getProgressText(OmcAppWidgetProviderLarge widget) {

		if (widget.media.type.equals(ContentType.eBook)) {
			widget.position = ProgressCalculator.getPercent(widget.epubReader, widget.bookmark) / 100.0F;
			if (widget.epubReader != null) widget.epubReader.close();
		}
		else {
			float progress = 0.0F;
			if (widget.partDurations != null && widget.bookmark != null) {
				float total = 0.0F;
				float elapsed = 0.0F;

				// sum all parts, counting the bookmarked part only up to the bookmark
				for (int part = 0; part < widget.partDurations.size(); part++) {
					int duration = widget.partDurations.get(part).intValue();
					total += duration;

					// Worked case: durations [100, 200, 300], bookmark part 2, position 50000.
					// Elapsed is 100 + 50 = 150 and total is 600, so progress is 0.25.
					if (part < widget.bookmark.partNumber.intValue() - 1) elapsed += duration;
					else if (part == widget.bookmark.partNumber.intValue() - 1) elapsed += widget.bookmark.position / 1000.0F;
				}

				// Zero total duration yields 0 instead of dividing by zero.
				progress = total > 0 ? elapsed / total : 0.0F;
			}
			widget.position = progress;
		}

		NumberFormat percentFormat = NumberFormat.getPercentInstance();
		// At most one decimal place, so 0.12345 formats as about "12.3%", depending on the locale.
		percentFormat.setMaximumFractionDigits(1);
		return percentFormat.format(widget.position);
	}



	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}




	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}




	@Override
	public void onEnabled(Context context) {

		super.onEnabled(context);
		this.appContext = context.getApplicationContext();

		this.startUpdate();

	}




	@Override
	public void onReceive(Context context, Intent intent) {

		try {
			this.appContext = context.getApplicationContext();

			String action = intent.getAction();
			if (action == null) return;

			// endsWith also matches actions that carry a prefix before the standard name.
			if (action.endsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				context.sendBroadcast(new Intent("com.brivavan.mobile.android.mediaconsole.OmcWidgetAutoRefreshEvent"));
			}

			if (intent.getAction().equals("com.brivavan.mobile.android.mediaconsole.OmcWidgetUpdateEvent") ||
				intent.getAction().endsWith(AppWidgetManager.ACTION_APPWIDGET_ENABLED) ||
				intent.getAction().endsWith(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
				// Missing extras reset the fields to -1 or false; a mediaId of -1 makes
				// refreshWidget use the resume position.
				this.mediaId = intent.getIntExtra("mediaId", -1);
				this.partIndex = intent.getIntExtra("partIndex", -1);
				this.position = intent.getFloatExtra("position", -1);
				this.playing = intent.getBooleanExtra("isPlaying", false);

				// Cleared on every update request, so no earlier text carries over.
				this.spannedTitle = null;
				this.spannedAuthor = null;
				this.spannedDetail = null;

				// The system's own update carries no "isPlaying"; only a sender that says nothing
				// plays stops the service.
				if (!this.playing && intent.hasExtra("isPlaying")) {
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(context, OmcService.class);
					context.stopService(serviceIntent);
				}

				this.startUpdate();

				return;
			}

			if (action.equals("com.brivavan.mobile.android.mediaconsole.OmcWidgetBookmarkEvent")) {

				try {
					Toast toast = Toast.makeText(context, context.getString(R.string.msg_BookmarkAdded), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				catch (Exception e) { }

				return;
			}

			if (action.equals("com.brivavan.mobile.android.mediaconsole.OmcWidgetPlayEvent")) {

				try {
					Intent serviceIntent = new Intent();
					serviceIntent.setClass(context, OmcService.class);
					// Forwards the requested media id, or -1 if none was given.
					serviceIntent.putExtra("mediaId", intent.getIntExtra("mediaId", -1));
					context.startService(serviceIntent);
				}
				catch (Throwable e) { }

				return;
			}

			if (action.equals("com.brivavan.mobile.android.mediaconsole.OneSyncStarted")) {
				this.syncing = true;
				this.startUpdate();
				return;
			}

			if (action.equals("com.brivavan.mobile.android.mediaconsole.OneSyncEnded")) {
				this.syncing = false;
				this.playing = intent.getBooleanExtra("isPlaying", false);
				// Refreshes on the receiving thread first, then starts the update thread.
				this.refreshWidget();
				this.startUpdate();
				return;
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}




	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		try {

			this.appContext = context.getApplicationContext();
			// Stores the application context before starting the thread that reads it.
			this.startUpdate();
		}
		catch (Throwable e) {
			ErrorLogger.log(5003, e);
		}
	}
}
