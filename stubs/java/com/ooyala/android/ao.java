/*
 * Stand-in for the video SDK's player (the SDK is not served). It keeps the player's state
 * (embed code, playing, position, duration, caption languages) and renders nothing. Setting an
 * item asks the app's token generator for the token URL and reads the item's duration and
 * caption languages from that URL's JSON answer; while playing, the position runs with the
 * clock, and the end of the item is reported to the observers. Observers get the notification
 * names "currentItemChanged", "stateChanged", "playCompleted" and "error".
 */
package com.ooyala.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Set;

public class ao extends Observable {

    /** The item being played: its embed code, duration and caption languages. */
    public static class Item {
        final String embedCode;
        final int duration;
        final Set<String> captions = new LinkedHashSet<String>();

        Item(String embedCode, JSONObject info) throws Exception {
            this.embedCode = embedCode;
            this.duration = (int) (info.getDouble("duration") * 1000);
            JSONArray languages = info.optJSONArray("captions");
            for (int i = 0; languages != null && i < languages.length(); i++) {
                captions.add(languages.getString(i));
            }
        }

        /** The item's embed code. */
        public String h() {
            return embedCode;
        }

        /** Whether the item has caption languages. */
        public boolean r() {
            return !captions.isEmpty();
        }
    }

    private final u tokenGenerator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = new Runnable() {
        public void run() {
            position = t();
            playing = false;
            report("playCompleted");
        }
    };
    private Item item;
    private aj error;
    private boolean playing;
    private boolean suspended;
    private int position;
    private long playStart;

    public ao(String pcode, bp domain, u tokenGenerator) {
        this.tokenGenerator = tokenGenerator;
    }

    /** Sets the item to play by its embed code; false when it cannot be authorised. */
    public boolean b(String embedCode) {
        stopClock();
        playing = false;
        position = 0;
        item = null;
        error = null;
        final String[] tokenUrl = new String[1];
        tokenGenerator.a(new v() {
            public void a(String url) {
                tokenUrl[0] = url;
            }
        });
        try {
            if (tokenUrl[0] == null) {
                throw new Exception("no token");
            }
            String url = Uri.parse(tokenUrl[0]).buildUpon().appendQueryParameter("embedCode", embedCode).build().toString();
            item = new Item(embedCode, new JSONObject(fetch(url)));
        } catch (Exception e) {
            error = new aj(String.format("Cannot authorise %s: %s", embedCode, e.getMessage()));
            report("error");
            return false;
        }
        report("currentItemChanged");
        return true;
    }

    /** The current item, null until one is set. */
    public Item c() {
        return item;
    }

    /** The last error, null when there is none. */
    public aj d() {
        return error;
    }

    /** Plays from the given position in milliseconds. */
    public void a(int ms) {
        b(ms);
        j();
    }

    /** Seeks to the given position in milliseconds. */
    public void b(int ms) {
        boolean wasPlaying = playing;
        stopClock();
        position = Math.max(0, Math.min(ms, t()));
        if (wasPlaying) {
            startClock();
        }
    }

    /** Pauses. */
    public void h() {
        if (playing) {
            stopClock();
            report("stateChanged");
        }
    }

    /** Plays. */
    public void j() {
        if (item != null && !playing) {
            startClock();
            report("stateChanged");
        }
    }

    /** Suspends the player, remembering whether it played. */
    public void k() {
        suspended = playing;
        h();
    }

    /** Resumes what was playing when the player was suspended. */
    public void l() {
        if (suspended) {
            suspended = false;
            j();
        }
    }

    /** The position in milliseconds. */
    public int o() {
        return playing ? (int) Math.min(position + SystemClock.uptimeMillis() - playStart, t()) : position;
    }

    /** The current item's caption languages. */
    public Set<String> q() {
        return item == null ? Collections.<String>emptySet() : item.captions;
    }

    /** Whether the player plays. */
    public boolean r() {
        return playing;
    }

    /** The current item's duration in milliseconds. */
    public int t() {
        return item == null ? 0 : item.duration;
    }

    private void startClock() {
        playing = true;
        playStart = SystemClock.uptimeMillis();
        handler.postDelayed(completion, t() - position);
    }

    private void stopClock() {
        position = o();
        playing = false;
        handler.removeCallbacks(completion);
    }

    private void report(String notification) {
        setChanged();
        notifyObservers(notification);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new Exception(String.valueOf(connection.getResponseCode()));
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
