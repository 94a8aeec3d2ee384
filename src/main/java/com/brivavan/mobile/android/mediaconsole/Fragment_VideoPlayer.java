/*
 * A fragment that plays a media title split into parts, with bookmarks, caption languages, headset
 * and media-button control, and system UI toggling. open() takes the service and media, fetches
 * the part list and starts loadPart. loadPart hands the activity, media, parts and pendingBookmark
 * to a LoadPartTask on the thread pool. onPlaybackInfo takes a JSON description of a part, builds
 * a player when the pcode changes, loads the embed code and seeks to the start position less the
 * recap time. Messages from the static PlaybackHandler reach handlePlaybackMessage, whose tick
 * saves a "Last" bookmark every tickDelayMs. The handler and both receivers exist only between
 * onStart and onStop.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.support.v7.app.ActionBar;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.OmcActivity;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.ooyala.ErrorMessages;
import com.brivavan.mobile.android.ooyala.OmcPlayerLayout;
import com.brivavan.mobile.android.ooyala.PlayerControls;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

import unnamed.ConnectionCheck;
import unnamed.ErrorLogger;
import unnamed.AppSettings;
import unnamed.OmcDialogs;
import unnamed.ToastUtils;
import unnamed.DateParser;

/**
 * Implements the com.ooyala.android.u callback through a(...) further down, which hands over
 * tokenUrl.
 */
public class Fragment_VideoPlayer extends Fragment implements
        View.OnClickListener, View.OnSystemUiVisibilityChangeListener, com.ooyala.android.u {
    /**
     * Being static, one handler is shared by every instance. onStop sets it to null, so code that
     * posts to it checks for null first.
     */
    static PlaybackHandler playbackHandler;
    /**
     * Language submenu items get ids languageItemIdBase + i. The group id below is how
     * onOptionsItemSelected recognises them.
     */
    private int languageItemIdBase = 47384;
    private int languageMenuGroupId = 7374;
    /**
     * Added to the root view's tree observer on every configuration change.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(Fragment_VideoPlayer.this);
    public boolean allowMenus = true;
    private MenuItem languageMenuItem = null;
    /**
     * Maps the shown language name to its caption code. The closed-captions entry maps to the
     * empty code.
     */
    private HashMap<String, String> languages = new HashMap();
    int loadAttempts = 0;
    private BroadcastReceiver headsetReceiver = new HeadsetReceiver(this);
    /**
     * Read from AppSettings in open(). When set, next/previous in skip() seek 15 s within the part
     * instead of changing parts.
     */
    private boolean headsetNavMode;
    private BroadcastReceiver mediaButtonReceiver = new MediaButtonReceiver(this);
    /**
     * Stays -1 until open() gets a non-null media.
     */
    public int mediaId = -1;
    private boolean loaded = false;
    MediaNugget media = null;
    Observer playerObserver = new PlayerObserver(this);
    OmcService service = null;
    com.brivavan.mobile.android.ooyala.PlayerControlsFactory controlsFactory = null;
    PlayerControls controls = null;
    /**
     * Interval between tick messages. The tick only reposts itself while ooyalaPlayer.r() is true.
     */
    int tickDelayMs = 5000;
    /**
     * Used as a switch case label, so it must stay a compile-time constant.
     */
    private final int tickMessage = 412434;
    ViewGroup bannerContainer = null;
    private MenuItem userActionItem = null;
    private MenuItem otherItem = null;
    public int lastPartIndex = -1;
    /**
     * Index into parts. It is set from the "partIndex" field of the playback info and used by
     * skip, nextPart and the subtitle.
     */
    public int partIndex = 0;
    /**
     * When set with type User, its position replaces the part's initialTime as the start point in
     * onPlaybackInfo.
     */
    BookmarkNugget pendingBookmark;
    List<PartNugget> parts;
    /**
     * Created in onPlaybackInfo only when the pcode changes, and set to null in onDestroy.
     */
    com.ooyala.android.ao ooyalaPlayer;
    ViewGroup overlayContainer;
    OmcPlayerLayout playerLayout;
    ProgressBar progressBar;
    View rootView;

    public Fragment_VideoPlayer() {
        this.pendingBookmark = null;
        this.parts = null;
        this.headsetNavMode = false;
        this.embedCode = null;
        this.tokenUrl = null;
        this.pcode = null;
        this.progressBar = null;
    }

    public void onSystemUiVisibilityChange(int visibility) {
        // Keeps the player controls in step with the action bar whenever the system UI visibility
        // changes.
        setControlsShown(((OmcActivity) getActivity()).getSupportActionBar().isShowing());
    }

    /**
     * Does nothing unless controls, the player and its c() value all exist. Showing also rebuilds
     * the language menu when c().r() is true.
     */
    final void setControlsShown(boolean shown) {
        if (controls != null && ooyalaPlayer != null && ooyalaPlayer.c() != null) {
            if (!shown) {
                controls.hide();
                return;
            }
            controls.show();
            if (ooyalaPlayer.c().r()) {
                updateLanguageMenu();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new handler each start, because onStop removes its messages and drops it.
        playbackHandler = new PlaybackHandler(this);
        getActivity().registerReceiver(this.mediaButtonReceiver, new IntentFilter("android.intent.action.MEDIA_BUTTON"));
        IntentFilter headsetFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
        headsetFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        getActivity().registerReceiver(this.headsetReceiver, headsetFilter);
        if (ooyalaPlayer != null) {
            // A player kept from before the stop gets l() here; onStop calls k() on it.
            ooyalaPlayer.l();
        }
        setControlsShown(((OmcActivity) getActivity()).getSupportActionBar().isShowing());
    }

    @Override
    public void onStop() {
        if (ooyalaPlayer != null) {
            pendingBookmark = null;
            // Forced, so the last position is written even though the periodic tick is about to
            // stop.
            recordPosition(BookmarkType.Last, true);
            ooyalaPlayer.k();
        }
        try {
            if (service != null) {
                service.setPaused(false);
                service.scheduleUpdate(media, 88734676, true);
            }
        } catch (Throwable th) {
        }
        if (playbackHandler != null) {
            // Drops every pending tick and UI message so none arrive after the fragment has
            // stopped.
            playbackHandler.removeCallbacksAndMessages(null);
            playbackHandler = null;
        }
        try {
            // unregisterReceiver throws if the receiver was never registered; that case is
            // swallowed.
            getActivity().unregisterReceiver(this.mediaButtonReceiver);
        } catch (Exception e) {
        }
        try {
            getActivity().unregisterReceiver(this.headsetReceiver);
        } catch (Exception e2) {
        }
        super.onStop();
    }

    /**
     * Dispatches PlaybackHandler messages by their what code. Any Throwable, including a missing
     * activity or player, is swallowed.
     */
    void handlePlaybackMessage(Message message) {
        try {
            OmcActivity activity = (OmcActivity) getActivity();
            if (message == null) {
                return;
            }
            switch (message.what) {
                case tickMessage:
                    // periodic tick: save the position and check whether the title is still usable
                    if (service != null && ooyalaPlayer != null) {
                        recordPosition(BookmarkType.Last, false);
                        // An expired title gets h() when r() is true, then the expired dialog. No
                        // further tick is posted, so the chain ends here.
                        if (media.isExpired()) {
                            if (ooyalaPlayer.r()) {
                                ooyalaPlayer.h();
                            }
                            activity.dialogManager.show(OmcDialogs.createExpiredDialog(activity, media, service, true, true));
                            return;
                        }
                        if (playbackHandler != null && ooyalaPlayer.r()) {
                            // Re-arms the tick. If the handler is gone or r() is false, no tick is
                            // posted and periodic saving stops.
                            playbackHandler.sendEmptyMessageDelayed(tickMessage, tickDelayMs);
                        }
                    }
                    return;
                case 8880013:
                    activity.finish();
                    return;
                case 9898775:
                    // Forced user bookmark, the same action as the bookmark menu item.
                    recordPosition(BookmarkType.User, true);
                    return;
                case 9898776:
                    // System UI is hidden only when no fragment tagged "details" is present.
                    if (activity.getSupportFragmentManager().findFragmentByTag("details") == null) {
                        updateSystemUi(false);
                    }
                    return;
                case 9898777:
                    updateSystemUi(true);
                    return;
                default:
                    return;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Maps media keys and headset buttons to player calls. A null player or any other failure is
     * logged under code 1067 rather than thrown.
     */
    void handleMediaButton(KeyEvent event) throws RemoteException {
        try {
            // react on key release only
            if (event == null || event.getAction() != KeyEvent.ACTION_UP) {
                return;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    if (ooyalaPlayer.r()) {
                        ooyalaPlayer.h();
                    }
                    return;
                // The three play/pause codes share one branch: h() when r() is true, otherwise
                // j().
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (ooyalaPlayer.r()) {
                        ooyalaPlayer.h();
                        return;
                    }
                    ooyalaPlayer.j();
                    return;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    ooyalaPlayer.h();
                    return;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    skip(true);
                    return;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    skip(false);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            ErrorLogger.log(1067, e);
        }
    }

    /**
     * A null info shows the generic playback error. An "errorCode" field ends processing with
     * either the expired dialog (codes 10 and 14) or a toast of the mapped message.
     */
    void onPlaybackInfo(JSONObject info, boolean autoPlay) {
        if (info == null) {
            try {
                showPlaybackError(null);
            } catch (Throwable th) {
                ErrorLogger.log(6007, th);
            }
            return;
        }
        try {
            OmcActivity activity = (OmcActivity) getActivity();
            if (info.has("errorCode")) {
                switch (info.getInt("errorCode")) {
                    case 10:
                    case 14:
                        activity.dialogManager.show(OmcDialogs.createExpiredDialog(activity, media, service, true, true));
                        return;
                    default:
                        ToastUtils.showToast(activity, ErrorMessages.getMessage(info), Boolean.valueOf(true));
                        return;
                }
            }
            if (info.has("newExpirationDate")) {
                // The value is seconds as a float string, scaled to milliseconds; for example
                // "100.5" gives a Date at 100500 ms.
                Date date = new Date((long) (Float.parseFloat(info.getString("newExpirationDate")) * 1000.0F));
                service.updateStreamingExpiration(media, DateParser.format(date));
                media.expirationDate = date;
            }
            // initialTime is in seconds, with any fraction dropped by the int cast.
            int initialTime = (int) info.getDouble("initialTime");
            String newPcode = info.getString("pcode");
            tokenUrl = info.getString("tokenURL");
            embedCode = info.getString("embedCode");
            partIndex = info.getInt("partIndex");
            // a new player is only needed when the provider code changes
            if (pcode == null || !newPcode.equals(pcode)) {
                pcode = newPcode;
                // With no player layout, no player is built. The b(embedCode) call below then uses
                // whatever player already exists.
                if (playerLayout != null) {
                    com.ooyala.android.bp domain = new com.ooyala.android.bp("https://www.ooyala.com");
                    ooyalaPlayer = new com.ooyala.android.ao(pcode, domain, this);
                    controlsFactory = new com.brivavan.mobile.android.ooyala.PlayerControlsFactory(playerLayout, ooyalaPlayer);
                    ooyalaPlayer.addObserver(playerObserver);
                    controls = controlsFactory.getControls();
                    controls.setPlayer(ooyalaPlayer);
                    controls.init(getActivity(), playbackHandler, overlayContainer, bannerContainer);
                    View view = rootView.findViewById(R.id.video_title);
                    if (view != null) {
                        controls.titleView = (TextView) view;
                    }
                }
            }
            ooyalaPlayer.b(embedCode);
            float startMs;
            // Start is the user bookmark position (ms) if present, otherwise initialTime * 1000.
            // The recap time is then subtracted, clamped at 0. Example: start 90000 with a 10 s
            // recap gives 80000, while start 5000 gives 0.
            if (pendingBookmark != null && pendingBookmark.type == BookmarkType.User) {
                startMs = pendingBookmark.position;
            } else {
                startMs = initialTime * 1000;
            }
            int start = (int) startMs;
            int rewindMs = AppSettings.getAutoRecapSeconds(activity) * 1000;
            int seekTo;
            if (start > rewindMs) {
                seekTo = start - rewindMs;
            } else {
                seekTo = 0;
            }
            // autoPlay decides whether a(seekTo) or b(seekTo) is called on the player.
            if (autoPlay) {
                ooyalaPlayer.a(seekTo);
            } else {
                ooyalaPlayer.b(seekTo);
            }
        } catch (Throwable th) {
            // A failure anywhere above is logged under 6007 and also skips the subtitle update.
            ErrorLogger.log(6007, th);
            return;
        }
        try {
            ActionBar actionBar = ((OmcActivity) getActivity()).getSupportActionBar();
            if (actionBar == null) {
                return;
            }
            String subtitle;
            // Single-part titles get no subtitle. Multi-part titles show the current part's name.
            if (parts.size() > 1) {
                subtitle = parts.get(partIndex).name;
            } else {
                subtitle = null;
            }
            actionBar.setSubtitle(subtitle);
        } catch (Throwable th) {
        }
    }

    /**
     * Falls back to err_playback when there is no error or no message, then appends the code. For
     * example, "Timeout" becomes "Timeout (6001)".
     */
    void showPlaybackError(com.ooyala.android.aj error) {
        String errorString;
        try {
            OmcActivity ownerActivity = (OmcActivity) getActivity();
            if (error == null || error.getMessage() == null) {
                errorString = getString(R.string.err_playback);
            } else {
                errorString = error.getMessage();
            }
            errorString = String.format("%s (6001)", errorString);
            ownerActivity.dialogManager.show(OmcDialogs.showConfirmRunnable(ownerActivity, errorString, playbackHandler, null));
        } catch (Throwable th) {
        }
    }

    /**
     * Saves the player's current position o() as a bookmark for the part whose url matches
     * c().h(), compared ignoring case.
     */
    final void recordPosition(BookmarkType bookmarkType, boolean force) {
        if (ooyalaPlayer != null && ooyalaPlayer.c() != null) {
            try {
                int partCount = parts.size();
                String currentEmbedCode = ooyalaPlayer.c().h();
                int i = 0;
                while (i < partCount && !currentEmbedCode.equalsIgnoreCase(parts.get(i).url)) {
                    i++;
                }
                // fall back to the first part when the current item is not found
                if (i >= partCount) {
                    i = 0;
                }
                PartNugget part = parts.get(i);
                BookmarkNugget bm = null;
                if (bookmarkType == BookmarkType.Last) {
                    // For "Last" the stored last bookmark of that part's media is reused, so it is
                    // overwritten rather than duplicated. User bookmarks always start fresh.
                    bm = service.getLastBookmark(part.mediaId.intValue());
                }
                if (bm == null) {
                    bm = new BookmarkNugget();
                }
                bm.title = part.name;
                bm.createdDate = new Date();
                bm.partId = part.partId;
                bm.partNumber = part.number;
                bm.mediaId = part.mediaId;
                bm.position = ooyalaPlayer.o();
                bm.type = bookmarkType;
                bm.isSynced = false;
                // The force flag is passed through, and the third argument is true only for user
                // bookmarks. An empty parts list throws at get(0) above, is caught, and saves
                // nothing.
                service.saveBookmark(bm, force, bookmarkType == BookmarkType.User);
                if (bookmarkType.equals(BookmarkType.User)) {
                    ToastUtils.showToast(getActivity(), String.format("%s %s", new Object[]{getActivity().getResources().getText(R.string.added_bookmark).toString(), bm.title}), Boolean.valueOf(true));
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Acts only while the player exists and r() is true.
     */
    private void skip(boolean forward) {
        if (ooyalaPlayer != null && ooyalaPlayer.r()) {
            int position = ooyalaPlayer.o();
            int duration = ooyalaPlayer.t();
            if (forward) {
                // Seeks 15 s ahead only if at least 15 s remain. Example: duration 600000 and
                // position 590000 fails 590000 < 585000, so the next part loads instead.
                if (this.headsetNavMode && position < duration - 15000) {
                    ooyalaPlayer.b(position + 15000);
                } else {
                    nextPart();
                }
            } else if (this.headsetNavMode) {
                // Rewinds 15 s, clamped at 0.
                ooyalaPlayer.b(position > 15000 ? position - 15000 : 0);
            } else if (this.partIndex > 0) {
                pendingBookmark = new BookmarkNugget();
                pendingBookmark.partId = parts.get(partIndex - 1).partId;
                pendingBookmark.position = 0.0f;
                loadPart(true);
            }
        }
    }

    /**
     * byRequest true always shows the system UI. Otherwise the controls are hidden and the system
     * UI shows only when d() is non-null or r() is false.
     */
    final void updateSystemUi(boolean byRequest) {
        try {
            OmcActivity activity = (OmcActivity) getActivity();
            if (activity != null && !activity.isFinishing()) {
                if (!byRequest && controls.isShowing()) {
                    controls.hide();
                }
                boolean showSystemUi = true;
                if (!(ooyalaPlayer == null || controls == null || byRequest)) {
                    showSystemUi = ooyalaPlayer.d() != null || !ooyalaPlayer.r();
                }
                // Calls ConnectionCheck only when the wanted state differs from the action bar's
                // current visibility.
                if (showSystemUi != activity.getSupportActionBar().isShowing()) {
                    ConnectionCheck.setStatusBarVisible(activity, showSystemUi, true);
                    ConnectionCheck.applySystemUi(activity);
                }
            }
        } catch (Throwable th) {
        }
    }

    public final void onControlsReady() {
        if (this.controls != null) {
            getActivity();
        }
    }

    /**
     * Needs both media and parts. It calls h() first when r() is true, and shows the progress bar
     * above the player while the task runs.
     */
    private void loadPart(boolean autoPlay) {
        try {
            if (this.media != null && this.parts != null) {
                if (ooyalaPlayer != null && ooyalaPlayer.r()) {
                    ooyalaPlayer.h();
                }
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                LoadPartTask loadTask = new LoadPartTask(this, autoPlay);
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // waiting in the default serial queue. The array order is activity, media, parts,
                // pendingBookmark.
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Object[]{getActivity(), this.media, this.parts, this.pendingBookmark});
            }
        } catch (Throwable th) {
        }
    }

    final void nextPart() {
        // Before the last part, this queues the next part at position 0 and autoplays it. On the
        // last part, b(400) is called on the player instead.
        if (this.partIndex < this.parts.size() - 1) {
            this.pendingBookmark = new BookmarkNugget();
            this.pendingBookmark.partId = this.parts.get(this.partIndex + 1).partId;
            this.pendingBookmark.position = 0.0f;
            loadPart(true);
        } else {
            this.ooyalaPlayer.b(400);
        }
    }

    @Override
    public final void a(com.ooyala.android.v callback) {
        // With no tokenUrl yet, the callback is never called from here.
        if (this.tokenUrl != null) {
            callback.a(this.tokenUrl);
        }
    }

    @Override
    public void onClick(View v) {
        if (ooyalaPlayer != null && controls != null && ooyalaPlayer.r()) {
            // Toggles the controls and system UI together, only while r() is true.
            boolean show = !controls.isShowing();
            updateSystemUi(show);
            setControlsShown(show);
        }
    }

    final void updateLanguageMenu() {
        try {
            if (this.languageMenuItem != null && this.ooyalaPlayer != null) {
                String displayName;
                // Rebuilt from scratch each time. If two codes give the same display name, the
                // later one replaces the earlier.
                this.languages = new HashMap();
                Set<String> availableLanguages = this.ooyalaPlayer.q();
                String selectedLang = this.controls.captionLanguage;
                this.languages.put(getString(R.string.closed_captions), "");
                for (String languageCode : availableLanguages) {
                    // Locale turns a code into a readable name. An empty result falls back to the
                    // raw code.
                    displayName = new Locale(languageCode).getDisplayLanguage();
                    if (displayName == null || displayName.length() <= 0) {
                        displayName = languageCode;
                    }
                    this.languages.put(displayName, languageCode);
                }
                SubMenu menu = this.languageMenuItem.getSubMenu();
                menu.clear();
                List<String> list = new ArrayList(this.languages.keySet());
                // Order follows HashMap iteration, not alphabetical order. Item ids are base +
                // position and only need to be unique within this group.
                for (int i = 0; i < list.size(); i++) {
                    displayName = list.get(i);
                    String code = this.languages.get(displayName);
                    menu.add(this.languageMenuGroupId, this.languageItemIdBase + i, i, displayName);
                    MenuItem item = menu.getItem(i);
                    item.setCheckable(true);
                    // An entry is ticked when its code equals controls.captionLanguage. An empty
                    // selection ticks the closed-captions entry.
                    item.setChecked(selectedLang.equals(code));
                }
                // Shown only when at least one real language joins the closed-captions entry.
                this.languageMenuItem.setVisible(menu.size() > 1);
            }
        } catch (Throwable th) {
            ErrorLogger.log(6006, th);
        }
    }

    @Override
    public void onDestroyView() {
        // The window outlives this view; its listener would call a fragment without an activity.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        this.ooyalaPlayer = null;
        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mediaplayer, menu);
        this.languageMenuItem = menu.findItem(R.id.menu_mplayerlanguage);
        this.userActionItem = menu.findItem(R.id.menu_user_bm);
        this.otherItem = menu.findItem(R.id.menu_other);
        // The language item needs both allowMenus and c().r() to be true. Items missing from the
        // menu resource are skipped through the null checks.
        boolean multiLanguage = this.ooyalaPlayer != null && this.ooyalaPlayer.c() != null && this.ooyalaPlayer.c().r();
        if (this.languageMenuItem != null) {
            this.languageMenuItem.setVisible(this.allowMenus && multiLanguage);
        }
        if (this.userActionItem != null) {
            this.userActionItem.setVisible(this.allowMenus);
        }
        if (this.otherItem != null) {
            this.otherItem.setVisible(this.allowMenus);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return false;
        }
        // Language items are matched by group, and the caption code is looked up by the item
        // title. Then come the language parent item, bookmarks list and user bookmark; anything
        // else returns false.
        if (item.getGroupId() == this.languageMenuGroupId && this.languages.size() > 0) {
            this.controls.captionLanguage = this.languages.get(item.getTitle());
            return true;
        } else if (this.languageMenuItem != null && item.getItemId() == this.languageMenuItem.getItemId()) {
            updateLanguageMenu();
            return true;
        } else if (item.getItemId() == R.id.menu_bookmarks) {
            ((OmcActivity) getActivity()).dialogManager.show(OmcDialogs.showBookmarkList(getActivity(), mediaId, service));
            return true;
        } else if (item.getItemId() != R.id.menu_user_bm) {
            return false;
        } else {
            recordPosition(BookmarkType.User, true);
            return true;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setHasOptionsMenu makes onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true);
        this.rootView = inflater.inflate(R.layout.fragment_videoplayer, container, false);
        // Taps on the root view toggle the controls through onClick.
        this.rootView.setOnClickListener(this);
        this.bannerContainer = (ViewGroup) this.rootView.findViewById(R.id.banner_container);
        this.overlayContainer = (ViewGroup) this.rootView.findViewById(R.id.videoplayer_overlay);
        this.playerLayout = (OmcPlayerLayout) this.rootView.findViewById(R.id.ooyala_player_layout);
        this.progressBar = (ProgressBar) this.rootView.findViewById(R.id.progress_bar);
        // Registered on the window's decor view and removed again in onDestroyView.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        return this.rootView;
    }

    /**
     * Filled from the playback info. A null pcode forces a player to be built on the first info.
     */
    String embedCode = null;
    String tokenUrl = null;
    String pcode = null;

    /**
     * The service is stored even when media is null; only a non-null media resets the controls and
     * starts loading.
     */
    public final void open(MediaNugget media, BookmarkNugget initialBookmark, OmcService svc, boolean autoPlay) {
        this.headsetNavMode = AppSettings.getHeadsetNavMode(getActivity());
        this.service = svc;
        if (media != null) {
            if (controls != null) {
                controls.reset();
            }
            this.media = media;
            this.mediaId = this.media.mediaId;
            // Service failures are ignored so the part load below still runs; parts may then stay
            // null, and loadPart does nothing.
            try {
                svc.setCurrentMedia(this.media, true);
                ToastUtils.setOrientation(getActivity(), -1);
                parts = svc.getParts(this.media.mediaId.intValue());
                svc.scheduleUpdate(this.media, 88734675, true);
                this.media.rights = svc.getRights(this.mediaId);
            } catch (Throwable th) {
            }
            // A null bookmark keeps any pendingBookmark already set.
            if (initialBookmark != null) {
                this.pendingBookmark = initialBookmark;
            }
            try {
                // Set to true here; onStop sets it back to false.
                svc.setPaused(true);
            } catch (Throwable th2) {
            }
            loadPart(autoPlay);
        }
    }
}
