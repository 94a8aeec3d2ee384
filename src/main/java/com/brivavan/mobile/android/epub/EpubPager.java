package com.brivavan.mobile.android.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaEntry;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

import unnamed.EpubHelper;

/**
 * The reader's page: a WebView that shows one formatted chapter (EpubFormatter) a page at a time.
 * The page's script counts the pages once laid out (onLayout); the pager then shows the page to
 * start at and tells its handler (30006). Each turn tells the new page number (30013); turning
 * past either end asks the reader for the next or previous chapter (30021, 30022). A tap on the
 * page's side thirds turns when tap-to-turn (pageTurn) is on, a tap in the middle toggles the
 * reader's overlay (30004), a swipe turns, a long press offers to look the word up (EpubOptions).
 * The book's images and style sheets come from the open book through the service.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
public class EpubPager extends WebView {
    // Only the side-third taps depend on this; a swipe always turns.
    public boolean pageTurn = true;
    // False while the reader's overlay is up: the reader then keeps the touches.
    public boolean touchable = true;
    // The pager's own touch handling; the reader routes the page's touches to it.
    public View.OnTouchListener touchListener;

    // May be null; every message is sent only after a null check.
    private Handler handler;
    private final OmcService service;
    private final GestureDetector gestures;
    private EpubContentItem item;
    private MediaNugget media;
    private int spineIndex;
    private int startPage;
    private float startPosition;
    private String anchor;
    // True from loadContent until the first onLayout. Later layouts keep the current page instead
    // of the start page.
    private boolean layoutPending;
    // Pages are numbered from 1. 0 means the chapter is not laid out yet.
    private int pageCount = 0;
    private int currentPage = 0;
    private int screenTimeout = 0;
    private EpubOptions menu;

    private final Runnable screenRelease = new Runnable() {
        @Override
        public void run() {
            setKeepScreenOn(false);
        }
    };

    public EpubPager(Context context, Handler handler, OmcService service, View.OnTouchListener touchRouter, List<MediaEntry> mediaList) {
        super(context);
        this.handler = handler;
        this.service = service;
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // The page's script calls this object as "pager"; release removes it under the same name.
        addJavascriptInterface(new PageScript(), "pager");
        setWebViewClient(new ContentClient());
        gestures = new GestureDetector(context, new PageGestures());
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch is taken, so the page never scrolls by itself.
                gestures.onTouchEvent(event);
                return true;
            }
        };
        // The router decides whether touches reach touchListener.
        setOnTouchListener(touchRouter);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Shows a formatted chapter. It opens at the navPoint's anchor, else at startPage, else at
     * the bookmark's (or else startPosition's) share of the chapter: 0.5 opens the middle page.
     */
    public void loadContent(EpubContentItem item, MediaNugget media, BookmarkNugget bookmark, NavPoint navPoint,
                            int spineIndex, int startPage, int pageWidth, int pageHeight, int margin,
                            float startPosition, EpubTheme theme) {
        this.item = item;
        this.media = media;
        this.spineIndex = spineIndex;
        this.startPage = startPage;
        // A bookmark's position wins over the given startPosition.
        this.startPosition = bookmark != null ? bookmark.position : startPosition;
        this.anchor = navPoint != null ? navPoint.getAnchor() : item.anchor;
        pageCount = 0;
        currentPage = 0;
        layoutPending = true;
        setVisibility(View.INVISIBLE);
        setBackgroundColor(Color.parseColor(theme.backgroundColor));
        // The base URL puts the chapter's relative links under CONTENT_PREFIX, where ContentClient
        // serves them from the book.
        loadDataWithBaseURL(EpubHelper.CONTENT_PREFIX + item.path, item.content, "application/xhtml+xml", "UTF-8", null);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    // The share of the chapter before the current page: 0 on the first page.
    public float getPosition() {
        // With 10 pages, page 1 gives 0 and page 6 gives 0.5. The last page gives 0.9, never 1.
        return pageCount > 0 ? (currentPage - 1) / (float) pageCount : 0f;
    }

    public String getChapterTitle() {
        return item != null ? item.title : "";
    }

    public void turn(boolean forward) {
        // Before layout, turns are ignored and don't ask for another chapter.
        if (pageCount == 0) return;
        if (forward ? currentPage < pageCount : currentPage > 1) {
            showPage(currentPage + (forward ? 1 : -1));
            saveBookmark(BookmarkType.Last);
            if (handler != null) handler.sendMessage(pageMessage());
        } else if (handler != null) {
            handler.sendEmptyMessage(forward ? 30021 : 30022);
        }
        // Every turn, even one past an end, restarts the screen-on timer.
        setScreenTimeout(screenTimeout);
    }

    private void showPage(int page) {
        // Clamped to 1..pageCount. Pages lie side by side, one view width apart.
        currentPage = Math.max(1, Math.min(page, pageCount));
        scrollTo((currentPage - 1) * getWidth(), 0);
    }

    // Saves the current page as the title's bookmark of this type (one Last per title).
    public void saveBookmark(BookmarkType type) {
        if (media == null || pageCount == 0) return;
        try {
            BookmarkNugget mark = new BookmarkNugget();
            mark.type = type;
            mark.mediaId = media.mediaId;
            // The bookmark always names the title's first part. Any failure here is only printed.
            mark.partId = service.getParts(media.mediaId).get(0).partId;
            mark.partNumber = spineIndex;
            mark.position = getPosition();
            mark.name = getChapterTitle();
            mark.contentType = ContentType.eBook;
            mark.contentFormat = media.format;
            service.saveBookmark(mark, true, type == BookmarkType.User);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Has the page counted again (after a size change), keeping the page shown.
    public void refreshLayout() {
        // Re-runs the page's load handler, which reports back through onLayout. Since
        // layoutPending is then false, the current page is kept and 30013 is sent.
        evaluateJavascript("window.onload()", null);
    }

    // The app keeps no highlights or notes of its own in a book, so there is nothing to redraw.
    public void refreshHighlights() {
    }

    public void refreshNotes() {
    }

    // Keeps the screen on for this many minutes after the last turn; 0 leaves it to the system.
    public void setScreenTimeout(int minutes) {
        screenTimeout = minutes;
        // Removed first, so only one release is ever pending.
        removeCallbacks(screenRelease);
        setKeepScreenOn(minutes > 0);
        // MINUTE_IN_MILLIS is a long, so 5 minutes becomes 300000 ms without overflow.
        if (minutes > 0) postDelayed(screenRelease, minutes * DateUtils.MINUTE_IN_MILLIS);
    }

    public boolean isMenuOpen() {
        return menu != null && menu.isOpen();
    }

    public void closeMenu() {
        if (menu != null) menu.dismiss();
        menu = null;
    }

    public void release() {
        closeMenu();
        removeCallbacks(screenRelease);
        removeJavascriptInterface("pager");
        // The pager can't be used after this.
        destroy();
    }

    // Answers the page's script (called on the script's thread; the work is done on the pager's).
    public final class PageScript {
        @JavascriptInterface
        public String getAnchor() {
            return anchor;
        }

        @JavascriptInterface
        public void onLayout(final int count, final int anchorPage) {
            post(new Runnable() {
                @Override
                public void run() {
                    pageCount = count;
                    if (layoutPending) {
                        layoutPending = false;
                        // A stored position keeps four decimals: a page's start comes back a little short.
                        showPage(anchorPage > 0 ? anchorPage : startPage > 0 ? startPage : (int) ((startPosition + 0.0001f) * count) + 1);
                        if (handler != null) handler.sendEmptyMessage(30006);
                    } else {
                        showPage(currentPage);
                        if (handler != null) handler.sendMessage(pageMessage());
                    }
                }
            });
        }
    }

    private Message pageMessage() {
        // Callers check handler for null first. The page number travels as "pageNumber" in the
        // data.
        Message message = handler.obtainMessage(30013);
        Bundle data = new Bundle();
        data.putInt("pageNumber", currentPage);
        message.setData(data);
        return message;
    }

    // Serves the chapter's images and style sheets from the open book.
    final class ContentClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Any other URL gets no answer here and loads as usual.
            if (!url.startsWith(EpubHelper.CONTENT_PREFIX)) return null;
            byte[] data = service.getResource(url);
            String type = URLConnection.guessContentTypeFromName(url);
            // ".css" may be unknown to the name guess, hence the fallback. Data the service lacks
            // gets no answer here.
            return data == null ? null : new WebResourceResponse(type != null ? type : url.endsWith(".css") ? "text/css" : "", "UTF-8", new ByteArrayInputStream(data));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links in a chapter never navigate the pager away.
            return true;
        }
    }

    final class PageGestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Without true on down, the detector reports no later tap or fling.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // At width 1080, a tap left of 360 goes back and one right of 720 goes forward.
            int third = getWidth() / 3;
            if (pageTurn && e.getX() < third) {
                turn(false);
            } else if (pageTurn && e.getX() > getWidth() - third) {
                turn(true);
            } else if (handler != null) {
                handler.sendEmptyMessage(30004);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Mostly vertical swipes are ignored. A leftward swipe (negative velocity) turns
            // forward.
            if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
            turn(velocityX < 0);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            float density = getResources().getDisplayMetrics().density;
            // caretRangeFromPoint takes CSS pixels: a touch at x 540 at density 3 becomes 180.
            evaluateJavascript(String.format(Locale.US, "(function(){var r=document.caretRangeFromPoint(%d,%d),s=window.getSelection();"
                    + "if(!r)return '';s.removeAllRanges();s.addRange(r);s.modify('move','backward','word');"
                    + "s.modify('extend','forward','word');var w=s.toString();s.removeAllRanges();return w;})()", (int) (e.getX() / density), (int) (e.getY() / density)),
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            // The script's result arrives JSON-quoted, so the outer quotes are
                            // stripped. An empty word (no text under the finger) opens no menu.
                            String word = value == null ? "" : value.replaceAll("^\"|\"$", "").trim();
                            if (word.length() > 0) {
                                // Only one lookup menu exists at a time.
                                closeMenu();
                                menu = new EpubOptions(EpubPager.this, service, word);
                                menu.show();
                            }
                        }
                    });
        }
    }
}
