package com.brivavan.mobile.android.mediaconsole;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import com.brivavan.mobile.android.mediaconsole.framework.BookmarkNugget;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.ooyala.ErrorMessages;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.ErrorLogger;

/**
 * Asks the server for the playback information of a video part. Params: the context, the media,
 * its parts and the pending bookmark. The part and time asked for come from the pending bookmark,
 * else from the title's Last bookmark, else the first part from its start.
 */
class LoadPartTask extends AsyncTask<Object, Void, JSONObject> {
    private final Fragment_VideoPlayer fragment;
    private final boolean autoPlay;

    LoadPartTask(Fragment_VideoPlayer fragment, boolean autoPlay) {
        this.fragment = fragment;
        this.autoPlay = autoPlay;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected JSONObject doInBackground(Object... params) {
        Context context = (Context) params[0];
        MediaNugget media = (MediaNugget) params[1];
        List<PartNugget> parts = (List<PartNugget>) params[2];
        BookmarkNugget bookmark = (BookmarkNugget) params[3];
        try {
            if (bookmark == null) {
                bookmark = fragment.service.getLastBookmark(media.mediaId.intValue());
            }
            // The first part from its start is the default; an empty list throws here and ends in
            // a null result.
            PartNugget part = parts.get(0);
            float position = 0;
            // The loop does not stop at a match, so the last part with the bookmark's id is used.
            for (PartNugget p : parts) {
                if (bookmark != null && p.partId.equals(bookmark.partId)) {
                    part = p;
                    position = bookmark.position;
                }
            }
            // position is in milliseconds; for example, part 2 at 125500 gives "part=2&time=125".
            String query = String.format(Locale.US, "part=%d&time=%d", part.number, (int) (position / 1000));
            // a failed request is tried again up to three times in all
            for (fragment.loadAttempts = 0; fragment.loadAttempts < 3; fragment.loadAttempts++) {
                try {
                    return ErrorMessages.requestToken(context, media, query, true);
                } catch (Exception e) {
                    ErrorLogger.log(6007, e);
                }
            }
        } catch (Throwable th) {
            ErrorLogger.log(6007, th);
        }
        // A null result reaches onPlaybackInfo, which receives every failure this way.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject info) {
        // The progress bar goes whether or not the information arrived.
        fragment.progressBar.setVisibility(View.GONE);
        fragment.onPlaybackInfo(info, autoPlay);
    }
}
