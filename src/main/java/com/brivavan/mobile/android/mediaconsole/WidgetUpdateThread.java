package com.brivavan.mobile.android.mediaconsole;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Html;
import android.widget.RemoteViews;

import unnamed.ErrorLogger;

/**
 * Reads the widget's title from the database and pushes its views: title, creator, progress (or
 * "syncing"), and its buttons: play or pause, back 15 s and add a bookmark.
 */
class WidgetUpdateThread extends Thread {

    private final OmcAppWidgetProviderLarge widget;

    WidgetUpdateThread(OmcAppWidgetProviderLarge widget) {
        this.widget = widget;
    }

    @Override
    public void run() {
        // Runs on its own thread, so any failure while building or pushing the views is logged
        // here instead of ending the thread uncaught.
        try {
            // Comes first, so media, syncing and playing below are read after it has run.
            widget.refreshWidget();
            RemoteViews views = new RemoteViews(widget.appContext.getPackageName(), R.layout.widget_large);
            if (widget.media != null) {
                widget.spannedTitle = Html.fromHtml(widget.media.title);
                // A missing creator shows as an empty line.
                widget.spannedAuthor = Html.fromHtml(widget.media.creatorName == null ? "" : widget.media.creatorName);
                widget.spannedDetail = Html.fromHtml(widget.syncing ? widget.appContext.getString(R.string.syncing)
                        : OmcAppWidgetProviderLarge.getProgressText(widget));
                views.setTextViewText(R.id.text_title, widget.spannedTitle);
                views.setTextViewText(R.id.text_author, widget.spannedAuthor);
                views.setTextViewText(R.id.text_detail, widget.spannedDetail);
                // playing: the service's widget receiver pauses; otherwise this provider starts the title
                views.setOnClickPendingIntent(R.id.button_play, press(widget.playing ? "OmcWidgetPauseEvent" : "OmcWidgetPlayEvent"));
                // the service's widget receiver goes back 15 s or adds a bookmark; the provider confirms the bookmark
                views.setOnClickPendingIntent(R.id.button_rewind, press("OmcWidgetSkipBackEvent"));
                views.setOnClickPendingIntent(R.id.button_addbookmark, press("OmcWidgetBookmarkEvent"));
            } else {
                views.setTextViewText(R.id.text_title, widget.placeholder);
            }
            // Set in both branches, so the icon follows playing even when there is no title.
            views.setImageViewResource(R.id.button_play, widget.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            AppWidgetManager manager = AppWidgetManager.getInstance(widget.appContext);
            // Every placed instance of this provider gets the same views.
            manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(widget.appContext, OmcAppWidgetProviderLarge.class)), views);
        } catch (Throwable e) {
            ErrorLogger.log(5002, e);
        }
    }

    // A button's event for the widget's title, sent within the app's package.
    private PendingIntent press(String event) {
        Intent press = new Intent("com.brivavan.mobile.android.mediaconsole." + event);
        press.setPackage(widget.appContext.getPackageName());
        // Only called in the branch where media is set; a null mediaId would throw here.
        press.putExtra("mediaId", widget.media.mediaId.intValue());
        // Request code 0 and FLAG_UPDATE_CURRENT: each button's action keeps one PendingIntent,
        // and every update replaces its mediaId extra.
        return PendingIntent.getBroadcast(widget.appContext, 0, press, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
