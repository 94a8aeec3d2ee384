/*
 * Shows an EPUB title one spine item (chapter) at a time in an EpubPager view, sizing columns,
 * margins and page height from the screen and user settings. loadBook reads the launching intent
 * (mediaId, position, spineIndex, navPoint, bookmarkId), picks a starting bookmark and starts a
 * LoadBookTask, while relayoutPages formats the current item and loads it into the pager. Work
 * that must run later or on the UI thread goes through the static handler and handleReaderMessage,
 * which update the page-number line, the fading progress overlay and chapter turns. Near a
 * chapter's end, showPageNumber starts a PrefetchNextTask so turnPage can swap in nextPager. The
 * intent doubles as shared state between reloads, and the service is bound in onStart and unbound
 * in onStop.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivavan.mobile.android.epub.EpubContentItem;
import com.brivavan.mobile.android.epub.EpubPager;
import com.brivavan.mobile.android.epub.EpubTheme;
import com.brivavan.mobile.android.epub.NavPoint;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaEntry;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import unnamed.AppInfo;
import unnamed.AppSettings;
import unnamed.ConnectionCheck;
import unnamed.ErrorLogger;
import unnamed.EpubFormatter;
import unnamed.EpubThemes;
import unnamed.OmcDialogs;
import unnamed.PrefetchTask;
import unnamed.ServiceBinder;
import unnamed.ToastUtils;

public class Activity_EpubReader extends OmcActivity implements View.OnTouchListener {
    /**
     * Static, so it is shared by every instance; loadBook and onResume create it when null and
     * onPause clears it, which is why callers null-check it before posting.
     */
    static ReaderHandler handler;
    Animation fadeInAnimation;
    Animation fadeOutAnimation;
    boolean fullScreen = false;
    /**
     * When false, turnPage loads nextItem into nextPager at the moment of the turn instead of
     * relying on earlier loading.
     */
    boolean preloadNext = AppInfo.canPreloadChapters();
    boolean restoredFromState = false;
    /**
     * The chapter being shown; relayoutPages formats its content in place and hands it to the
     * pager.
     */
    EpubContentItem currentItem = null;
    /**
     * Set by the prefetch of the following chapter; turnPage swaps pagers only while this is
     * non-null, and showPageNumber starts a new prefetch only while it is null.
     */
    EpubContentItem nextItem = null;
    LinearLayout progressPanel = null;
    LinearLayout indicatorPanel = null;
    PrefetchTask prefetchTask = null;
    ActionBar actionBar = null;
    FrameLayout overlayContainer = null;
    /**
     * The place a jump was made from; while set, the go-to menu item is shown so the reader can
     * return to it.
     */
    public BookmarkNugget skipBackBookmark = null;
    public BookmarkNugget syncBookmark;
    public EpubPager pager = null;
    public EpubPager nextPager = null;
    public MediaNugget media = null;
    public SourceNugget source = null;
    public OmcService service;
    public int mediaId = -1;
    public NavPoint navPoint;
    public float startPosition = 0;
    public int startPage = -1;
    public int spineIndex = -1;
    public int themeIndex = 0;
    /**
     * These four sizes are in dp and are recomputed together by relayoutPages from the container
     * size and the margin setting.
     */
    public int pageMarginX = 0;  // dp
    public int pageHeight = 0;   // dp
    public int columnWidth = 0; // dp
    public int pageWidth = 0;    // dp
    public EpubTheme theme;
    /**
     * Delay before message 30017 fades in the loading indicator; resetIndicator cancels it if
     * loading finishes first.
     */
    private int overlayDelayMs = 1700;
    /**
     * Height in dp reserved for the page-number line, set in onResume to 36 or 14; relayoutPages
     * subtracts it from the page height.
     */
    int overlayOffset = 0;
    public int columnCount = 0;
    private int sdkVersion = 0;
    public boolean publisherStyles = true;
    /**
     * Orientation seen at the last layout; onResume compares it with the current one to decide
     * whether to lay the pages out again.
     */
    private int lastOrientation = -1;
    private List<EpubTheme> themes;
    private List<MediaEntry> mediaList;
    private BroadcastReceiver authReceiver;
    private BroadcastReceiver lowMemoryReceiver;
    private BroadcastReceiver partStatusReceiver;
    private BroadcastReceiver oneSyncReceiver;
    TextView pageNumberView = null;

    private AudioManager audioManager = null;
    private boolean volumeKeyPaging = false;
    private boolean unusedFlag = false;
    public BookmarkNugget currentBookmark;
    private FrameLayout pagerContainer = null;
    private GestureDetector gestureDetector = null;

    /**
     * The receivers and serviceConnection are built once here, so onResume can register the same
     * receiver objects that onPause later unregisters, and onStart and onStop bind and unbind the
     * same connection.
     */
    public Activity_EpubReader() {
        pager = null;
        nextPager = null;
        audioManager = null;
        authReceiver = new AuthChangeReceiver(this);
        partStatusReceiver = new PartStatusReceiver(this);
        lowMemoryReceiver = new LowMemoryReceiver(this);
        oneSyncReceiver = new OneSyncReceiver(this);
        serviceConnection = new ServiceLink(this);
    }

    /**
     * aPage is 1-based; values of 0 or less leave the page-number text untouched. The text is
     * hidden when the chapter has a single page.
     */
    private void showPageNumber(int aPage) {
        if (pager != null) {
            int count = pager.getPageCount();
            if (pageNumberView != null && aPage > 0) {
                pageNumberView.setText(
                        String.format(
                                this.getString(R.string.X_OF_Y_DETAILS),
                                aPage,
                                count));
                pageNumberView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
            }

            // Refreshes an open progress overlay so its page and percent text follow the new page.
            if (progressPanel.getVisibility() == LinearLayout.VISIBLE) {
                showProgressOverlay();
            }

            // Prefetch starts within the last ten pages: with 40 pages, page 31 and later qualify.
            // Because && binds tighter than ||, it runs when no task exists yet, or when the last
            // one has finished and nextItem is still empty.
            if (aPage > count - 10) {
                if (prefetchTask == null
                        || prefetchTask.getStatus().equals(AsyncTask.Status.FINISHED) && nextItem == null) {
                    // nextPager is built without a handler; turnPage sets the handler once this
                    // pager becomes the visible one.
                    nextPager = new EpubPager(this, null, service, this, mediaList);
                    nextPager.pageTurn = pager.pageTurn;

                    // prepare a request for the next chapter, in the event of turning the page
                    // off the end of the current chapter
                    BookmarkNugget next = new BookmarkNugget();
                    next.mediaId = media.mediaId;
                    // The following spine item, from its start.
                    next.partNumber = spineIndex + 1;
                    next.position = 0.0f;
                    next.libraryId = media.sourceId;
                    next.accountId = media.accountId;
                    prefetchTask = new PrefetchNextTask(this);
                    prefetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,this, next, true);
                }
            }
        }
    }

    // Dispatches the messages posted to the reader's handler.
    static void handleReaderMessage(Activity_EpubReader reader, Message message) {
        try {
            switch (message.what) {
                // These codes reload the current title through onNewIntent; skipSync makes
                // loadBook skip the sync scheduling it would otherwise do on open.
                case 30002:
                case 30007:
                case 30014:
                case 30015:
                case 30020: {
                    // A copy, so the running intent is changed only when onNewIntent stores this
                    // one.
                    Intent intent = new Intent(reader.getIntent());
                    intent.putExtra("skipSync", true);
                    reader.onNewIntent(intent);
                    return;
                }
                case 30004:
                    reader.toggleOverlay();
                    return;
                case 30005:
                    reader.hideOverlay();
                    return;
                // Sent 750 ms after turnPage swaps pagers; it shows the new pager and its page
                // number, saves it as the Last bookmark and refreshes layout, highlights and
                // notes.
                case 30006:
                    reader.resetIndicator();
                    if (reader.pager != null) {
                        reader.pager.setVisibility(View.VISIBLE);
                        reader.showPageNumber(reader.pager.getCurrentPage());
                        reader.pager.saveBookmark(BookmarkType.Last);
                        reader.pager.refreshLayout();
                        reader.pager.refreshHighlights();
                        reader.pager.refreshNotes();
                    }
                    return;
                case 30008:
                    reader.setRequestedOrientation(AppSettings.getScreenOrientation(reader));
                    return;
                // recreate keeps the activity's intent, so the skipSync flag reaches loadBook
                // after the rebuild.
                case 30009: {
                    Intent intent = new Intent(reader.getIntent());
                    intent.putExtra("skipSync", true);
                    reader.setIntent(intent);
                    reader.recreate();
                    return;
                }
                case 30010:
                    if (reader.pager != null) {
                        // arg1 carries the timeout value passed to the pager.
                        reader.pager.setScreenTimeout(message.arg1);
                    }
                    return;
                case 30012:
                    reader.loadBook();
                    return;
                case 30013:
                    if (reader.pager != null) {
                        reader.showPageNumber(message.getData().getInt("pageNumber"));
                    }
                    return;
                // Shows the loading indicator only if nothing has shown it yet (alpha still 0);
                // resetIndicator returns it to 0 and removes any pending 30017.
                case 30017:
                    if (reader.indicatorPanel != null && reader.pageNumberView != null
                            && reader.indicatorPanel.getAlpha() == 0.0f) {
                        reader.pageNumberView.setVisibility(View.INVISIBLE);
                        reader.indicatorPanel.bringToFront();
                        reader.indicatorPanel.setAlpha(1.0f);
                    }
                    return;
                case 30021:
                    reader.turnPage(true);
                    return;
                case 30022:
                    reader.turnPage(false);
                    return;
                case 30023:
                    ConnectionCheck.setStatusBarVisible(reader, true, reader.fullScreen);
                    if (reader.fullScreen) {
                        ConnectionCheck.hideSystemUi(reader);
                    }
                    return;
                case 30024:
                    reader.clearSkipBookmark();
                    return;
                // These two codes leave the switch and continue below; every other case returns
                // here.
                case 6354637:
                case 6354638:
                    break;
                case 8880006:
                    reader.applyScreenBrightness();
                    return;
                default:
                    return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return;
        }

        // Both codes carry a BookmarkNugget in message.obj and pass its id to setBookmarkDeleted
        // with true.
        try {
            BookmarkNugget bookmark = (BookmarkNugget) message.obj;
            reader.service.setBookmarkDeleted(bookmark.bookmarkId.intValue(), true);
            // Only 6354638 goes on to jump: the current place is kept as the skip-back target,
            // position and spineIndex in the intent are replaced by the target's, and navPoint is
            // removed so loadBook uses the spine index and not an old deep link.
            if (message.what == 6354638 && message != null && message.obj != null && reader.service != null) {
                // jump to the selected bookmark, keeping the current position to skip back to
                reader.saveSkipBookmark();
                BookmarkNugget target = (BookmarkNugget) message.obj;
                Intent intent = reader.getIntent();
                intent.putExtra("position", target.position);
                intent.putExtra("spineIndex", target.partNumber);
                intent.removeExtra("navPoint");
                reader.setIntent(intent);
                reader.loadBook();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Forward with a prefetched nextItem swaps pagers in place; every other case asks
     * ToastUtils.openEbook for the neighbouring spine item, passing 0 as the position argument
     * going forward and 1 going back.
     */
    final void turnPage(boolean forward) {
        if (forward && nextItem != null) {
            Intent intent = getIntent();
            // Without this, loadBook would later read the previous chapter's stored position and
            // apply it to the new chapter.
            intent.removeExtra("position");
            setIntent(intent);
            if (pager != null && nextPager != null) {
                if (!preloadNext) {
                    nextPager.loadContent(nextItem, media, null, null, spineIndex + 1,
                            startPage, pageWidth, pageHeight, pageMarginX,
                            0, theme);
                }
                // The old pager leaves the container and is released before its replacement is
                // attached, so only one pager is in the view at a time.
                pagerContainer.removeView(pager);
                pager.release();
                pager = nextPager;
                pagerContainer.addView(pager);
                pager.setHandler(handler);

                int timeout = AppSettings.getScreenTimeout(this);
                pager.setScreenTimeout(timeout);
                currentItem = nextItem;
                nextItem = null;
                // State now describes the new chapter; prefetchTask is cleared so showPageNumber
                // can start the prefetch of the chapter after it.
                spineIndex++;
                navPoint = null;
                currentBookmark = null;
                prefetchTask = null;
                handler.sendEmptyMessageDelayed(30006, 750L);
            }
        } else {
            // No preloaded content, lets go out and get it.
            ToastUtils.openEbook(this, media, forward ? spineIndex + 1 : spineIndex - 1,
                    forward ? 0 : 1, false, service);
        }
    }

    /**
     * goToMenuItem is null until the options menu is created. The extra is removed as well, since
     * onCreate reads the skip-back bookmark back from the intent.
     */
    final void clearSkipBookmark() {
        skipBackBookmark = null;
        if (goToMenuItem != null) goToMenuItem.setVisible(false);
        getIntent().removeExtra("skipBackBookmark");
    }

    /**
     * A visible progress panel fades out over 200 ms and HideAnimationListener handles the end of
     * the fade; otherwise only the status bar is hidden, and only in full screen.
     */
    final void hideOverlay() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        if (progressPanel != null && progressPanel.getVisibility() == LinearLayout.VISIBLE) {
            fadeOut.setDuration(200);
            fadeOut.setAnimationListener(new HideAnimationListener(this));
            progressPanel.startAnimation(fadeOut);
        } else {
            if (fullScreen) ConnectionCheck.setStatusBarVisible(this, false, fullScreen);
        }
    }

    final void resetIndicator() {
        if (handler != null) handler.removeMessages(30017);
        if (indicatorPanel != null) indicatorPanel.setAlpha(0.0f);
    }

    /**
     * Recomputes the page geometry for the current orientation and margin setting, then formats
     * and loads currentItem. Example: portrait, margin setting 0, a 360 x 600 dp container and
     * overlayOffset 14 give pageMarginX 2, columnWidth 356, pageHeight 584 and pageWidth 360.
     */
    final void relayoutPages() {
        try {
            // The prefetched chapter was formatted for the old geometry, so it is dropped; this
            // also lets showPageNumber prefetch again.
            nextItem = null;

            if (currentItem != null) {
                // An empty chapter keeps its previous layout and gets no indicator.
                if (currentItem.content.length() <= 0)
                    return;

                if (handler != null)
                    handler.sendEmptyMessageDelayed(30017, overlayDelayMs);

                // Portrait always has one column; landscape uses the saved column count, which
                // must be at least 1 because widths are divided by it.
                columnCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        ? 1
                        : AppSettings.getEpubLandscapeLayout(this);

                int margins = AppSettings.getScreenMargins(this);
                pageWidth = ConnectionCheck.pxToDp(this, pagerContainer.getWidth());
                int containerHeight = ConnectionCheck.pxToDp(this, pagerContainer.getHeight());

                if (columnCount == 1) {
                    // Margin 0 means a fixed 2 dp edge. Any other setting indexes marginScales, so
                    // it must stay within that array's bounds.
                    pageMarginX = margins == 0
                            ? 2
                            : (int)Math.floor(pageWidth * EpubThemes.marginScales[margins]);
                } else {
                    // For several columns the scaled margin is split per column and reduced to
                    // 80%; setting 0 means a fixed 10 dp.
                    pageMarginX = margins == 0
                            ? 10
                            : (int)Math.floor((pageWidth * EpubThemes.marginScales[margins] / columnCount) * .8);
                }
                // Integer division and flooring can leave part of the width unused: two columns in
                // 641 dp with a 10 dp margin give columnWidth 300 and a rebuilt pageWidth of 640.
                columnWidth = (int)Math.floor((pageWidth / columnCount) - (pageMarginX * 2));
                // The bottom reserve is the larger of the margin and overlayOffset, so the
                // page-number line always fits below the text.
                pageHeight = pageMarginX < overlayOffset
                        ? containerHeight - pageMarginX - overlayOffset
                        : containerHeight - (pageMarginX * 2);
                pageWidth = columnWidth * columnCount + ((pageMarginX * 2) * columnCount);

                int pixels = ConnectionCheck.dpToPx(this, pageWidth);
                // The unused width, in pixels, becomes right padding so the pager gets exactly
                // pageWidth.
                int rightOverflow = pagerContainer.getWidth() - pixels;

                pagerContainer.setPadding(0, 0, rightOverflow, 0);

                // The pager is created once and reused by later layouts.
                if (pager == null) {
                    pager = new EpubPager(this, handler, service, this, mediaList);
                    pagerContainer.addView(pager);
                }

                pager.pageTurn = AppSettings.getPageTurn(this);
                // The formatted content replaces the item's content, so the pager receives markup
                // built for the sizes computed above.
                currentItem.content = EpubFormatter.format(
                        this,
                        currentItem.content,
                        columnWidth, pageHeight,
                        pageMarginX,
                        publisherStyles,
                        theme,
                        columnCount);

                pager.loadContent(
                        currentItem, media, currentBookmark, navPoint,
                        spineIndex,
                        startPage,
                        pageWidth, pageHeight, pageMarginX,
                        startPosition,
                        theme);
            }
        } catch (Throwable ex) {
            ErrorLogger.log(3014, ex);
            resetIndicator();
        }
    }

    final void applyScreenBrightness() {
        float brightness = AppSettings.getScreenBrightness(this) / 100.0f;
        ConnectionCheck.setScreenBrightness(this, brightness);
    }

    /**
     * This records the current place as a skip-back target and pins the go-to menu item. The menu
     * must already exist, because goToMenuItem is used directly.
     */
    final void saveSkipBookmark() {
        if (pager != null) {
            skipBackBookmark = new BookmarkNugget();
            skipBackBookmark.type = BookmarkType.User;
            skipBackBookmark.accountId = media.accountId;
            skipBackBookmark.libraryId = media.sourceId;
            skipBackBookmark.mediaId = mediaId;
            skipBackBookmark.partNumber = spineIndex;
            skipBackBookmark.position = pager.getPosition();
            goToMenuItem.setVisible(true);
            goToMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Fills the panel with chapter title, page x of y and percent complete, then fades it in. The
     * pager stops taking touches meanwhile, so onTouch sends them to the gesture detector.
     */
    private void showProgressOverlay() {

        try {
            if (progressPanel != null) {
                pager.touchable = false;

                // Pages wider than 650 get a fixed-width panel of 600 centered in the parent with
                // 25 on each side.
                if (pageWidth > 650) {
                    int sideMargin = 25;
                    int maxWidth = 600;
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(maxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(sideMargin, 0, sideMargin, 0);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, R.id.layout_parent);
                    progressPanel.setLayoutParams(params);
                }

                String title = pager.getChapterTitle();
                ((TextView) findViewById(R.id.text_title)).setText(title);
                ((TextView) findViewById(R.id.text_details)).setText(
                        String.format(
                                getString(R.string.X_OF_Y_DETAILS),
                                pager.getCurrentPage(),
                                pager.getPageCount()));

                NumberFormat formatter = DecimalFormat.getInstance();
                formatter.setMaximumFractionDigits(1);

                // Progress comes from the service for a bookmark built at the pager's current
                // position, not from the page count.
                BookmarkNugget bk = new BookmarkNugget();
                bk.mediaId = mediaId;
                bk.partNumber = spineIndex;
                bk.accountId = media.accountId;
                bk.libraryId = media.sourceId;
                bk.position = pager.getPosition();

                float percent = service.getProgress(bk);
                // One decimal at most: 42.75 shows as 42.8 in the text, while the bar is set to 42
                // by the cast.
                String percentValue = formatter.format(percent);
                String percentFormat = String.format("%s %s%s", getString(R.string.X_PERCENT_COMPLETE), percentValue, "%");

                ((TextView) findViewById(R.id.text_percent)).setText(percentFormat);
                ((ProgressBar) findViewById(R.id.progress_bar)).setProgress((int) percent);

                progressPanel.startAnimation(fadeInAnimation);
                progressPanel.setVisibility(LinearLayout.VISIBLE);

                if (fullScreen) {
                    ConnectionCheck.setStatusBarVisible(this, true, fullScreen);
                    ConnectionCheck.hideSystemUi(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both panels are looked up in onResume, so this does nothing until onResume has run.
     */
    final void toggleOverlay() {
        if (progressPanel != null && indicatorPanel != null) {
            if (progressPanel.getVisibility() != LinearLayout.GONE) {
                hideOverlay();
            } else {
                showProgressOverlay();
            }
        }
    }


    /**
     * Resets per-load state, resolves where to open (deep link, spine index, explicit bookmark or
     * last bookmark) and starts LoadBookTask. Several handler messages and menu actions rewrite
     * the intent's extras and then call this.
     */
    protected final void loadBook() {
        if (pageNumberView != null) pageNumberView.setVisibility(LinearLayout.GONE);

        hideOverlay();
        // onPause drops the handler, so a load after resume needs a new one before the indicator
        // can be scheduled.
        if (handler == null) handler = new ReaderHandler(this);
        handler.sendEmptyMessageDelayed(30017, overlayDelayMs);
        currentBookmark = null;
        currentItem  = null;

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("mediaId")) mediaId = intent.getExtras().getInt("mediaId");
        }

        // Without a positive media id there is nothing to open and the indicator stays scheduled.
        if (mediaId <= 0) return;

        startPosition = intent.getFloatExtra("position", 0);

        // Drop a skip-back bookmark that belongs to another title.
        if (skipBackBookmark != null && skipBackBookmark.mediaId != mediaId) clearSkipBookmark();

        try {
            media = service.getMedia(mediaId);

            if (media != null && media.deletedDate == null) {
                source = service.getSourceById(media.sourceId);
                setTitle(ConnectionCheck.decode(media.title));

                // Expired, unavailable or rights-less media closes the reader after a notice.
                if (media.isExpired() || !media.isAvailable(this) || media.rights == null) {
                    ToastUtils.showUnavailable(this, false);
                    finish();
                    return;
                }
            } else {
                // For missing or deleted media the error title falls back to the intent's title
                // extra when the stored title is null or empty.
                String title = media != null ? media.title : "";

                if (title == null) {
                    title = getIntent().getStringExtra("title");
                } else if (title.length() == 0 && getIntent().hasExtra("title")) {
                    title = getIntent().getStringExtra("title");
                }
                dialogManager.show(OmcDialogs.showErrorMessage(this, title));
            }
        } catch (Exception e) {
        }

        // Deep Link.
        try {
            navPoint = intent.getParcelableExtra("navPoint");
        } catch (Exception e) {
        }

        try {
            spineIndex = intent.getIntExtra("spineIndex", -1);
        } catch (Exception e) {
        }

        // With neither a navPoint nor a spine index, an explicit bookmarkId above 0 wins over the
        // last bookmark; the id is removed so a later reload does not jump there again.
        try {
            if (navPoint == null && spineIndex == -1) {
                int bookmarkId = intent.getIntExtra("bookmarkId", 0);
                intent.removeExtra("bookmarkId");
                if (bookmarkId > 0) currentBookmark = service.getBookmark(bookmarkId);
                else {
                    currentBookmark = service.getLastBookmark(mediaId);
                    try {
                        // skipSync is used once and removed; without it, opening also records the
                        // last bookmark in syncBookmark and schedules an update.
                        if (intent.getBooleanExtra("skipSync", false)) {
                            intent.removeExtra("skipSync");
                        } else if (service != null) {
                            // Sync with connect on open.
                            syncBookmark = service.getLastBookmark(mediaId);
                            service.scheduleUpdate(media, 88734674, true);
                        }
                    } catch (Throwable ex) {
                    }
                }
                // No bookmark means opening at the first spine item.
                if (currentBookmark != null) spineIndex = currentBookmark.partNumber;
                else spineIndex = 0;
                setIntent(intent);
            }

            PrefetchTask task = new LoadBookTask(this);
            // A bookmark with a part number of 0 or more is passed to the task; otherwise
            // spineIndex and navPoint are consumed here so they apply to this load only.
            if (currentBookmark != null && currentBookmark.partNumber >= 0) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this, currentBookmark);
            } else {
                task.execute(this);
                intent.removeExtra("spineIndex");
                intent.removeExtra("navPoint");
                setIntent(intent);
            }
        } catch (Exception ex) {
            ErrorLogger.log(3013, ex);
            resetIndicator();
        }
    }

    /**
     * Null until onCreateOptionsMenu runs; clearSkipBookmark checks for that, saveSkipBookmark
     * does not.
     */
    private MenuItem goToMenuItem = null;

    private GestureDetector.OnGestureListener gestureListener = new ReaderGestureListener(this);


    /**
     * Settings are read before super.onCreate; full screen is applied after it and before the
     * layout is set. Outside full screen the page area is placed below the toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sdkVersion = android.os.Build.VERSION.SDK_INT;     // e.g. android.os.Build.VERSION_CODES.ECLAIR
        fullScreen = AppSettings.isEpubFullscreen(this);
        themes = EpubThemes.loadThemes(this);
        restoredFromState = savedInstanceState != null;
        publisherStyles = AppSettings.getEpubCss(this);
        gestureDetector = new GestureDetector(this, gestureListener);

        super.onCreate(savedInstanceState);
        super.applyFullScreen(fullScreen);
        setRequestedOrientation(AppSettings.getScreenOrientation(this));
        lastOrientation = getResources().getConfiguration().orientation;
        setContentView(R.layout.layout_epub_reader);
        initViews();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        if (!fullScreen) {
            View panel = findViewById(R.id.layout_page);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
            lp.addRule(RelativeLayout.BELOW, R.id.toolbar);
            panel.setLayoutParams(lp);
        }

        findViewById(R.id.toolbar).bringToFront();
        super.finishSetup();
        pagerContainer = (FrameLayout) findViewById(R.id.layout_page);
        overlayContainer = (FrameLayout) findViewById(R.id.layout_overlay_panel);
        mediaList = ToastUtils.loadMediaList(this);
        // Restores a skip-back target carried in the intent, which onNewIntent puts there.
        skipBackBookmark = getIntent().getParcelableExtra("skipBackBookmark");
        if (fullScreen) ConnectionCheck.setStatusBarVisible(this, false, true);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reader_full, menu);

        menu.findItem(R.id.action_contents).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.findItem(R.id.action_media).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (AppInfo.isRestrictedDevice()) {
            menu.findItem(R.id.menu_options_search).setVisible(false);
            menu.findItem(R.id.action_brightness).setVisible(false);
            menu.findItem(R.id.action_export).setVisible(false);
        }

        // The go-to item is shown, and pinned to the bar, only while a skip-back target exists.
        goToMenuItem = menu.findItem(R.id.action_go_to);
        goToMenuItem.setVisible(skipBackBookmark != null);

        if (skipBackBookmark != null) {
            goToMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onDestroy() {
        if (pager != null) pager.release();
        super.onDestroy();
    }

    /**
     * Volume keys page only when volume-key paging is on; D-pad right and up go forward and left
     * and down go back whenever a pager exists. Unhandled keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeKeyPaging && pager != null) {
                    pager.turn(true);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeKeyPaging && pager != null) {
                    pager.turn(false);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (pager != null) {
                    pager.turn(true);
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (pager != null) {
                    pager.turn(false);
                    return true;
                }
                break;



        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Key-up for the volume keys is consumed whenever their key-down paged. The menu key toggles
     * the overlay in full screen and is still passed on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (volumeKeyPaging) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (volumeKeyPaging) {
                    return true;
                }
                break;

            case KeyEvent.KEYCODE_MENU:
                if (fullScreen) toggleOverlay();
                break;
        }
        return super.onKeyUp(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        int newMediaId = intent.getIntExtra("mediaId", -1);

        // Jumping within the same title to a navPoint or a bookmark keeps the current place as a
        // skip-back target and carries it in the new intent.
        if (mediaId == newMediaId
                && (intent.hasExtra("navPoint")
                    || intent.hasExtra("bookmarkId")))
        {
            saveSkipBookmark();
            intent.putExtra("skipBackBookmark", skipBackBookmark);
        }

        setIntent(intent);
        loadBook();
    }



    /**
     * An open pager menu is closed first and the overlay toggled. Cases that break return true at
     * the end; unknown ids return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        if (pager != null && pager.isMenuOpen()) {
            pager.closeMenu();
            toggleOverlay();
        }

        item.getSubMenu();

        switch (item.getItemId()) {
            case R.id.action_contents: {
                dialogManager.show(OmcDialogs.showContentsList(this, service.getNavPoints(mediaId), new ContentsPickListener(this)));
                return true;
            }

            case R.id.action_bookmark:
                if (pager != null) pager.saveBookmark(BookmarkType.User);
                break;

            case R.id.action_bookmarks:
                dialogManager.show(OmcDialogs.showBookmarkList(this, mediaId, service));
                return true;

            case R.id.action_media:
                ToastUtils.openBookshelf(this, media, false);
                break;

            case R.id.action_detail:
                dialogManager.show(OmcDialogs.showItemActions(this, media, source));
                break;

            case R.id.action_format_options: {
                dialogManager.show(OmcDialogs.showSettingsList(this, handler));
                return true;
            }

            case R.id.action_filter: {
                dialogManager.show(OmcDialogs.showFilterList(this, handler));
                return true;
            }

            case R.id.action_sort: {
                dialogManager.show(OmcDialogs.showSortList(this, handler));
                return true;
            }

            case R.id.action_brightness: {
                dialogManager.show(OmcDialogs.showBrightnessDialog(this, handler));
                return true;
            }

            case R.id.menu_options_search: {
                dialogManager.show(OmcDialogs.showSearchList(this, handler));
                return true;
            }

            case R.id.menu_options_library: {
                dialogManager.show(OmcDialogs.showLibraryList(this, handler));
                return true;
            }

            case R.id.action_settings: {
                dialogManager.show(OmcDialogs.showNavigationList(this, handler));
                return true;
            }

            case R.id.action_favorites: {
                dialogManager.show(OmcDialogs.showTagList(this, handler));
                return true;
            }

            case R.id.action_export: {
                dialogManager.show(OmcDialogs.showExportList(this, handler));
                return true;
            }

            case R.id.action_bold_text: {
                // The item's checked state still reflects the old value, so negating it gives the
                // new one; a full reload applies the change.
                publisherStyles = !item.isChecked();
                AppSettings.setEpubCss(this, publisherStyles);
                invalidateOptionsMenu();
                loadBook();
                return true;
            }

            // Page-turn mode goes to both pagers at once, so a prefetched chapter behaves like the
            // current one, with no reload.
            case R.id.action_page_turn: {
                boolean mode = !AppSettings.getPageTurn(this);
                AppSettings.setPageTurn(this, mode);
                invalidateOptionsMenu();
                if (pager != null) pager.pageTurn = mode;
                if (nextPager != null) nextPager.pageTurn = mode;
                return true;
            }

            case R.id.action_hardware_keys: {
                volumeKeyPaging = !volumeKeyPaging;
                AppSettings.setEpubPageWithVolumeKeys(this, volumeKeyPaging);
                invalidateOptionsMenu();
                return true;
            }

            case R.id.action_fullscreen: {
                // onCreate reads the full-screen setting, so the change takes effect through
                // recreate.
                boolean mode = !AppSettings.isEpubFullscreen(this);
                AppSettings.setEpubFullscreen(this, mode);
                recreate();
                return true;
            }

            case R.id.action_go_to: {
                // go to bookmark if skipping back
                if (skipBackBookmark != null && service != null) {
                    try {
                        // Restores the skip-back spine index and position in the intent and drops
                        // navPoint, so loadBook opens at the saved place.
                        Intent intent = getIntent();
                        intent.putExtra("position", skipBackBookmark.position);
                        intent.putExtra("spineIndex", skipBackBookmark.partNumber);
                        intent.removeExtra("navPoint");
                        clearSkipBookmark();
                        loadBook();
                    } catch (Exception ex) {

                    }
                }
                break;
            }

            default:
                return false;
        }
        return true;
    }


    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    /**
     * Pending messages are dropped and the handler cleared, so delayed work such as 30006 or 30017
     * cannot run while paused. Each unregister is in its own try because unregisterReceiver throws
     * for a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (pager != null) {
            if (isFinishing() && Build.VERSION.SDK_INT
                    == Build.VERSION_CODES.M) {
                pager.closeMenu();
            }
            ToastUtils.broadcastPlayerState(this, -1, -1, -1.0f, false);
        }

        try {
            // Schedules an update for the media when leaving, with its own code; any failure is
            // ignored.
            if (service != null) service.scheduleUpdate(media, 88734676, true);
        } catch (Throwable ex) {
        }

        resetIndicator();

        try { unregisterReceiver(authReceiver); } catch (Exception e) {}
        try { unregisterReceiver(lowMemoryReceiver); } catch (Exception e) {}
        try { unregisterReceiver(partStatusReceiver); } catch (Exception e) {}
        try { unregisterReceiver(oneSyncReceiver); } catch (Exception e) {}
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (AppInfo.isDedicatedReader()) hideOverlay();

        // Volume-key paging is offered only on devices that have volume keys and are neither
        // dedicated readers nor restricted.
        MenuItem item  = menu.findItem(R.id.action_hardware_keys);
        item.setVisible(
        !AppInfo.isDedicatedReader()
                && !AppInfo.lacksVolumeKeys()
                && !AppInfo.isRestrictedDevice());
        item.setChecked(volumeKeyPaging);

        boolean tap = AppSettings.getPageTurn(this);

        menu.findItem(R.id.action_page_turn).setChecked(tap);
        menu.findItem(R.id.action_fullscreen).setChecked(AppSettings.isEpubFullscreen(this));
        menu.findItem(R.id.action_bold_text).setChecked(AppSettings.getEpubCss(this));

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pairs with onSaveInstanceState: a state saved without a skip-back target clears any target
     * restored from the intent.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.getBoolean("clearSkip")) clearSkipBookmark();
    }

    /**
     * Rebuilds the handler, refreshes media, re-reads theme and paging settings, looks up the
     * overlay views, registers the receivers and lays pages out again only if the orientation
     * changed while a pager exists.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();

            if (handler == null) handler = new ReaderHandler(this);
            if (fullScreen) ConnectionCheck.setStatusBarVisible(this, false, fullScreen);

            // Reload the media to pick up recent changes before it is displayed.
            try {
                if (service != null && media != null) {
                    media = service.getMedia(media.mediaId);
                    // Media deleted while the reader was in the background closes it.
                    if (media.deletedDate != null) {
                        finish();
                    }
                }
            } catch(Throwable ex) {}

            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("mediaId")) {
                mediaId = intent.getExtras().getInt("mediaId");
                startPosition = intent.getFloatExtra("position", 0);
            }

            themeIndex = AppSettings.getEpubColorScheme(this);
            // The saved colour scheme is an index into the loaded theme list and must lie within
            // it.
            theme = themes.get(themeIndex);
            volumeKeyPaging = AppSettings.isEpubPageWithVolumeKeys(this);
            rootView.setBackgroundColor(Color.parseColor(theme.backgroundColor));

            progressPanel = (LinearLayout) findViewById(R.id.layout_progress);
            indicatorPanel = (LinearLayout) findViewById(R.id.layout_progress_indicator);
            indicatorPanel.setGravity(AppInfo.isRightToLeft() ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);

            fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeOutAnimation.setFillAfter(true);
            fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setFillAfter(true);
            pageNumberView = (TextView)findViewById(R.id.text_current_page);
            // overlayOffset is 36 dp on a dedicated reader in full screen and 14 dp otherwise; it
            // sets the page-number line height and the page-height reserve.
            overlayOffset = AppInfo.isDedicatedReader()
                    && AppSettings.isEpubFullscreen(this)
                    ? 36 : 14;
            pageNumberView.setHeight(ConnectionCheck.dpToPx(this, overlayOffset));
            pageNumberView.setGravity(AppInfo.isRightToLeft() ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);

            try {
                pageNumberView.setTextColor(Color.parseColor(themes.get(themeIndex).textColor));
                pageNumberView.setBackgroundColor(Color.TRANSPARENT);
            } catch (Throwable ex) {}

            if (pager != null) {
                int timeout = AppSettings.getScreenTimeout(this);
                pager.setScreenTimeout(timeout);
            }
            if (audioManager == null) audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            hideOverlay();
            registerReceiver(authReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.AuthorizationChangeEvent"));
            registerReceiver(partStatusReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.PartStatusChangeEvent"));
            registerReceiver(lowMemoryReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.OmcServiceLowMemory"));
            registerReceiver(oneSyncReceiver, new IntentFilter("com.brivavan.mobile.android.mediaconsole.OneSyncEnded"));
            if (lastOrientation != getResources().getConfiguration().orientation && pager != null) {
                lastOrientation = getResources().getConfiguration().orientation;
                relayoutPages();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("clearSkip", skipBackBookmark == null);
    }

    /**
     * The service reference itself is set through serviceConnection when binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent();
        intent.setClass(this, OmcService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        ServiceBinder.unbind(this, serviceConnection);
        super.onStop();
    }

    /**
     * Touches go to the pager's own listener while it is touchable; while the progress overlay has
     * it disabled they go to the gesture detector and are reported as handled. A
     * NullPointerException returns false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (pager != null && pager.touchable) {
                return pager.touchListener.onTouch(v, event);
            } else if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        } catch (NullPointerException e) {
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {

        if (pager != null) return pager.onTrackballEvent(event);
        return true;
    }


    /**
     * Assigned in the constructor and used by onStart and onStop for binding and unbinding.
     */
    private ServiceConnection serviceConnection;
}
