package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.brivavan.mobile.android.mediaconsole.OmcService;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.BookmarkType;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;

import java.util.ArrayList;
import java.util.List;

/**
 * One sync with the account server, off the main thread. Parameters: { context, service, action,
 * error code, target (a title, a library or null) }.
 * Actions: 88734674 refreshes the libraries, then bookmarks; 88734675 syncs the bookmarks of the
 * target title (or of all); 88734676 sends a library, or the bookmarks not yet sent; 88734677
 * syncs the target title and then plays it; 88734678 is the user's own full refresh.
 */
public class RefreshTask extends AsyncTask<Object, Void, Boolean> {

    private static final int REFRESH_ALL = 88734674;
    private static final int SEND = 88734676;
    private static final int SYNC_AND_PLAY = 88734677;
    private static final int REFRESH_NOW = 88734678;

    private Context context;
    private OmcService service;
    private int action;
    private Object target;

    @Override
    protected Boolean doInBackground(Object... params) {
        // All five parameters must be given, in this order: context, service, action, code,
        // target.
        context = (Context) params[0];
        service = (OmcService) params[1];
        action = ((Integer) params[2]).intValue();
        // Any failure is logged under this caller-chosen code.
        int code = ((Integer) params[3]).intValue();
        target = params[4];

        Intent started = new Intent("com.brivavan.mobile.android.mediaconsole.OneSyncStarted");
        // setPackage keeps the broadcast inside this app; it goes out before any work, so
        // listeners see a start even when the sync fails.
        started.setPackage(context.getPackageName());
        context.sendBroadcast(started);

        try {
            BookmarkApi api = new BookmarkApi(context, service);

            // A library target is sent on its own: the action is ignored and no bookmarks sync.
            if (target instanceof SourceNugget) {
                return api.updateSource((SourceNugget) target);
            }

            if (action == REFRESH_ALL || action == REFRESH_NOW) {
                List<SourceNugget> sources = api.fetchSources();
                for (SourceNugget source : sources) {
                    service.saveSource(source, false, false);
                }
                ToastUtils.broadcastSourcesChanged(context);
            }

            // bookmarks made here and not yet sent go up first, so the server's answer can follow
            for (BookmarkNugget bookmark : service.getAllBookmarks()) {
                // Only User and Last bookmarks go up; other types are never sent from here.
                if (!bookmark.isSynced && (bookmark.type == BookmarkType.User || bookmark.type == BookmarkType.Last)) {
                    api.saveBookmark(bookmark);
                }
            }

            // SEND stops after sending; every other action then pulls bookmarks.
            if (action != SEND) {
                List<MediaNugget> titles = new ArrayList<>();
                if (target instanceof MediaNugget) {
                    titles.add((MediaNugget) target);
                } else {
                    // The empty search stands for every title.
                    titles.addAll(service.searchMedia("", false));
                }
                for (MediaNugget media : titles) {
                    api.syncBookmarks(media);
                }
                ToastUtils.broadcastBookmarksChanged(context);
            }
            return Boolean.TRUE;
        } catch (Throwable t) {
            ErrorLogger.log(code, t);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Plays even when the sync failed, because the result is not checked here.
            if (action == SYNC_AND_PLAY && target instanceof MediaNugget) {
                service.playPart(((MediaNugget) target).mediaId.intValue(), true);
            }
            // The finished broadcast goes out whatever the result.
            ToastUtils.broadcastSyncFinished(context, service.isPlaying());
        } catch (Throwable t) {
            ErrorLogger.log(1029, t);
        }
    }
}
