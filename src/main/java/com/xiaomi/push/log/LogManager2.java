/*
 * Queues log tasks and runs them one at a time on a single background thread. archive adds a task
 * to a thread-safe queue and schedules a drain with no delay, and each drain polls the queue until
 * it is empty. Each task runs packLogs and then submitLog. For an upload task, packLogs does the
 * network send and records whether it worked, and submitLog deletes the file only if it did. The
 * upload URL is read from manifest meta-data each time a send is tried.
 */
package com.xiaomi.push.log;

import android.content.Context;

import com.cynovia.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs log tasks one after another on its own thread: each task packs in the background, then
 * submits. Archives are posted to the upload URL named by the meta-data KEY_UPLOAD_URL.
 */
public class LogManager2 {
    /**
     * Meta-data key for the upload endpoint. When it is absent, no send is tried and the file is
     * kept.
     */
    static final String KEY_UPLOAD_URL = "com.xiaomi.push.log.LogManager2.uploadUrl";

    final Context context;
    /**
     * Callers of archive add to this queue while the executor thread polls it, so it must be a
     * concurrent queue. Tasks stay here until a scheduled drain takes them.
     */
    final Queue<LogTask> tasks = new ConcurrentLinkedQueue<LogTask>();
    /**
     * Has a single thread, so queued tasks never overlap and run in the order they were polled.
     */
    final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public LogManager2(Context context) {
        // Keeps the application context rather than the one passed in, since tasks run after the
        // caller's call has returned.
        this.context = context.getApplicationContext();
    }

    abstract class LogTask implements Runnable {
        public abstract void packLogs();

        public abstract void submitLog();

        @Override
        public void run() {
            // packLogs must run first, because UploadTask sets sent there and submitLog reads it.
            packLogs();
            submitLog();
        }
    }

    /**
     * Sends a file when upload is set; a sent file is deleted from the cache.
     */
    class UploadTask extends LogTask {
        final String tag;
        final String description;
        final File file;
        final boolean upload;
        /**
         * True only after a send that got HTTP 200. Read by submitLog.
         */
        boolean sent;

        UploadTask(String tag, String description, File file, boolean upload) {
            this.tag = tag;
            this.description = description;
            this.file = file;
            this.upload = upload;
        }

        @Override
        public void packLogs() {
            String url = Log.getStringFromMetadata(context, KEY_UPLOAD_URL);
            // No upload was asked for, or no URL is configured. sent stays false, so submitLog
            // keeps the file.
            if (!upload || url == null) {
                return;
            }
            HttpURLConnection conn = null;
            try {
                // tag and description are URL-encoded into the query, so a tag of "a b" becomes
                // tag=a+b. A null tag or description throws inside this try, so nothing is sent.
                conn = (HttpURLConnection) new URL(url + "?tag=" + URLEncoder.encode(tag, "UTF-8")
                        + "&desc=" + URLEncoder.encode(description, "UTF-8")).openConnection();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/zip");
                OutputStream out = conn.getOutputStream();
                InputStream in = new FileInputStream(file);
                // Copies the file into the request body in 8 KB chunks. Any exception up to the
                // response code is caught below and leaves sent false.
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                // Only HTTP 200 counts as sent. Any other code, 201 included, leaves the file in
                // place.
                sent = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Disconnects after both success and failure, as long as a connection object was
                // created.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        public void submitLog() {
            // Deletes the file only after a confirmed send. A skipped or failed upload keeps it
            // for a later task.
            if (sent) {
                file.delete();
            }
        }
    }

    /**
     * Packs the records of level or above logged between start and end, and queues the archive.
     */
    public void archive(int level, Date start, Date end, String tag, String description, boolean upload) {
        // Each call schedules its own drain. A drain that starts after an earlier one has emptied
        // the queue simply finds nothing to run.
        tasks.add(new LogArchiveTask(this, level, start, end, tag, description, upload));
        uploadOrClear(0L);
    }

    /**
     * After delayMs, runs and clears every queued task.
     */
    void uploadOrClear(long delayMs) {
        // Runs on the executor's single thread once delayMs has passed.
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // Keeps polling until the queue returns null, so tasks added during this pass also
                // run in it.
                for (LogTask task; (task = tasks.poll()) != null;) {
                    task.run();
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }
}
