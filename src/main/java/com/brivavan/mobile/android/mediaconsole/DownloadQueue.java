/*
 * Runs a single-consumer download pipeline: enqueue puts jobs on a list and starts one worker
 * thread if none is running, and the worker takes jobs through next() until the list is empty or
 * stop() has been called, then exits. Each job's bytes stream into a temporary file that is
 * renamed into place once the stream ends without a cancel. Queue state changes only under this
 * object's lock, while cancellation reaches the running download through the job's volatile flag.
 * After each job that was not cancelled, the worker asks OmcService for more work.
 */
package com.brivavan.mobile.android.mediaconsole;

import android.app.NotificationManager;
import android.content.Context;

import com.brivavan.mobile.android.mediaconsole.framework.DownloadState;
import com.brivavan.mobile.android.mediaconsole.framework.MediaNugget;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;

import unnamed.AppSettings;
import unnamed.ErrorLogger;
import unnamed.MediaDatabase;
import unnamed.NotificationHelper;
import unnamed.StreamUtil;
import unnamed.ToastUtils;

/**
 * Downloads the parts handed to it one at a time, on its own thread, from each part's URL into
 * its path through a ".tmp" file. Progress and completion go out as part broadcasts and
 * notifications; a finished or failed part leaves the stored queue and the service is asked for
 * the next one.
 */
class DownloadQueue {

    /**
     * Minimum milliseconds between progress broadcasts and notification updates while bytes
     * arrive.
     */
    private static final long PROGRESS_INTERVAL = 1000;

    private final Context context;
    private final OmcService service;
    private final MediaDatabase nuggetStore;
    private final NotificationManager notificationManager;

    /**
     * pending, current, worker and stopped are touched only inside this object's synchronized
     * methods; the worker thread reaches them through next() and finished().
     */
    private final LinkedList<Job> pending = new LinkedList<>();
    private Job current;
    /**
     * Null while no worker thread runs; next() nulls it under the lock when the thread is about to
     * end, so enqueue knows to start a new one.
     */
    private Thread worker;
    private boolean stopped;

    private static class Job {
        final MediaNugget media;
        final PartNugget part;
        final String url;
        /**
         * Volatile because cancelPart and stop set it on the caller's thread while the worker
         * polls it between buffer reads.
         */
        volatile boolean cancelled;

        Job(MediaNugget media, PartNugget part, String url) {
            this.media = media;
            this.part = part;
            this.url = url;
        }
    }

    DownloadQueue(Context context, OmcService service, MediaDatabase nuggetStore, NotificationManager notificationManager) {
        this.context = context;
        this.service = service;
        this.nuggetStore = nuggetStore;
        this.notificationManager = notificationManager;
    }

    /**
     * Adds the part unless it is already waiting or downloading. url is used only for a part
     * that has no address of its own.
     */
    synchronized void enqueue(MediaNugget media, PartNugget part, String url) {
        // After stop() nothing is added; duplicates are matched by partId against the running job
        // and every waiting one.
        if (stopped || isQueued(part.partId.intValue())) {
            return;
        }
        pending.add(new Job(media, part, url));

        if (worker == null) {
            worker = new Thread(new Worker(), "download");
            // Runs at priority 4, one step below Thread.NORM_PRIORITY.
            worker.setPriority(Thread.NORM_PRIORITY - 1);
            worker.start();
        }
    }

    private boolean isQueued(int partId) {
        if (current != null && current.part.partId.intValue() == partId) {
            return true;
        }
        for (Job job : pending) {
            if (job.part.partId.intValue() == partId) {
                return true;
            }
        }
        return false;
    }

    synchronized void cancelPart(int partId) {
        // Iterates over a copy so removing from pending does not disturb the loop; every waiting
        // job with that id is dropped.
        for (Job job : new LinkedList<>(pending)) {
            if (job.part.partId.intValue() == partId) {
                pending.remove(job);
            }
        }
        if (current != null && current.part.partId.intValue() == partId) {
            // A running job is only flagged: the worker sees it at its next buffer read, deletes
            // the .tmp file and does not ask the service for the next download.
            current.cancelled = true;
        }
    }

    /**
     * Ends the running download; this queue takes no more parts.
     */
    synchronized void stop() {
        stopped = true;
        if (current != null) {
            current.cancelled = true;
        }
    }

    synchronized void clear() {
        // Only waiting parts go; the running download continues.
        pending.clear();
    }

    /**
     * The title whose part is downloading now, or -1.
     */
    synchronized int getCurrentDownloadId() {
        return current != null ? current.media.mediaId.intValue() : -1;
    }

    private synchronized Job next() {
        // Once stopped, any waiting jobs are left untaken and the worker ends.
        current = stopped || pending.isEmpty() ? null : pending.removeFirst();
        if (current == null) {
            // Cleared in the same locked step that finds nothing to do, so an enqueue right after
            // starts a fresh thread rather than counting on one that is exiting.
            worker = null;
        }
        return current;
    }

    private synchronized void finished() {
        // With current cleared, isQueued and getCurrentDownloadId no longer report the finished
        // part, so it can be enqueued again.
        current = null;
    }

    private class Worker implements Runnable {
        @Override
        public void run() {
            for (Job job = next(); job != null; job = next()) {
                download(job);
                finished();
                // Runs after finished(), so the part just handled no longer counts as queued;
                // skipped for a cancelled job.
                if (!job.cancelled) {
                    OmcService.continueDownloads(service);
                }
            }
        }
    }

    private void download(Job job) {
        PartNugget part = job.part;
        String url = part.url != null && part.url.length() > 0 ? part.url : job.url;
        File file = new File(part.fullPath);
        // Bytes go to a sibling .tmp file so a partial download never sits at fullPath.
        File temp = new File(part.fullPath + ".tmp");

        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;

        try {
            part.downloadState = DownloadState.Downloading;
            // Progress restarts at zero; an earlier partial file is not resumed.
            part.bytesDownloaded = 0;
            ToastUtils.broadcastPartUpdate(context, part);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // getResponseCode performs the request; any 4xx or 5xx becomes an IOException handled
            // by the catch below.
            if (connection.getResponseCode() >= 400) {
                throw new IOException(String.format("HTTP %d: %s", connection.getResponseCode(), url));
            }

            // Uses Content-Length when positive (getContentLength gives -1 when unknown), else the
            // size stored on the part.
            long total = connection.getContentLength() > 0 ? connection.getContentLength() : part.size.longValue();
            input = connection.getInputStream();
            file.getParentFile().mkdirs();
            output = new FileOutputStream(temp);

            byte[] buffer = new byte[16384];
            // Starting at 0 makes the first chunk always trigger a broadcast.
            long reported = 0;
            for (int count; (count = input.read(buffer)) != -1; ) {
                // Checked after each read returns; a cancel during a blocked read waits for that
                // read or the 30-second read timeout.
                if (job.cancelled) {
                    break;
                }
                output.write(buffer, 0, count);
                part.bytesDownloaded += count;

                long now = System.currentTimeMillis();
                if (now - reported >= PROGRESS_INTERVAL) {
                    reported = now;
                    ToastUtils.broadcastPartUpdate(context, part);
                    if (AppSettings.getNotifyDownloadProgress(context).booleanValue()) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 3,000,000*100/12,000,000 =
                        // 25; the multiply is done in long before the int cast, so large files
                        // don't overflow.
                        int percent = total > 0 ? (int) (part.bytesDownloaded * 100 / total) : 0;
                        NotificationHelper.showDownloadProgress(context, notificationManager, job.media.title, part.name, percent);
                    }
                }
            }
            // Closed before the rename so the written bytes are flushed; the quiet close in
            // finally covers the error paths.
            output.close();

            if (job.cancelled) {
                temp.delete();
                return;
            }

            // An existing file at fullPath is deleted first so the rename can take its place; a
            // failed rename is reported with the path as an IOException.
            file.delete();
            if (!temp.renameTo(file)) {
                throw new IOException(part.fullPath);
            }

            // The part leaves the stored queue only after its file is in place.
            nuggetStore.deleteDownload(part.partId);
            part.downloadState = DownloadState.Downloaded;
            ToastUtils.broadcastPartUpdate(context, part);
            titleCompleted(job.media);
        } catch (Exception e) {
            // Any failure, including one from titleCompleted, removes the .tmp file and is logged;
            // only a job that was not cancelled is also dropped from the store, reset to
            // NotDownloaded and reported to the user.
            temp.delete();
            ErrorLogger.log(1047, e);
            if (!job.cancelled) {
                nuggetStore.deleteDownload(part.partId);
                part.downloadState = DownloadState.NotDownloaded;
                ToastUtils.broadcastPartUpdate(context, part);
                ToastUtils.showError(context, context.getString(R.string.msg_partdownloadfailed), e, 1047);
            }
        } finally {
            StreamUtil.closeQuietly(output);
            StreamUtil.closeQuietly(input);
            if (connection != null) {
                connection.disconnect();
            }
            // The progress notification is removed whatever the outcome.
            NotificationHelper.cancel(context, notificationManager, NotificationHelper.DOWNLOAD_ID);
        }
    }

    /**
     * When the last of a title's parts is in, the bookshelf is told and, if the setting asks for
     * it, a notification says so.
     */
    private void titleCompleted(MediaNugget media) throws Exception {
        // Any part not yet Downloaded ends the check silently; a title with no stored parts counts
        // as complete.
        for (PartNugget part : nuggetStore.getParts(media.mediaId)) {
            if (part.downloadState != DownloadState.Downloaded) {
                return;
            }
        }
        if (AppSettings.getNotifyDownloadComplete(context).booleanValue()) {
            NotificationHelper.showDownloadComplete(context, media.mediaId.intValue(), media.title, null, media.type);
        }
        ToastUtils.broadcastLibraryChanged(context);
    }
}
