/*
 * Packs log records from a date range into one archive in the app's external files area, then
 * queues that archive on the owning LogManager2 for upload. packLogs fills cacheFile and submitLog
 * reads it, so packLogs has to run first.
 */
package com.xiaomi.push.log;

import java.io.File;
import java.util.Date;

import com.xiaomi.channel.commonutils.file.StorageUtils;

/**
 * Packs log records between startDate and endDate, filtered by level, into one archive file. It
 * then queues that file for upload.
 */
class LogArchiveTask extends LogManager2.LogTask {
    /**
     * Stays null when external storage is unavailable, the cache directory cannot be made, or a
     * NullPointerException interrupts packing; submitLog then queues nothing.
     */
    File cacheFile;
    final LogManager2 owner;
    final int level;
    final Date startDate;
    final Date endDate;
    final String tag;
    final String description;
    final boolean upload;

    LogArchiveTask(LogManager2 logManager2, int filterLevel, Date startTime, Date endTime, String title, String desc, boolean uploadImmediately) {
        // LogTask is an inner class of LogManager2, so its constructor needs this qualified call
        // to bind to the same enclosing manager that is stored in owner.
        logManager2.super();
        this.owner = logManager2;
        level = filterLevel;
        startDate = startTime;
        endDate = endTime;
        this.tag = title;
        this.description = desc;
        upload = uploadImmediately;
    }

    @Override
    public void packLogs() {
        if (StorageUtils.isExternalStorageAvailable()) {
            File cacheDir = null;
            try {
                cacheDir = new File(owner.context.getExternalFilesDir(null) + "/.logcache");
                cacheDir.mkdirs();
                // The result of mkdirs is ignored; this check covers both a newly created
                // directory and one that already existed.
                if (cacheDir.isDirectory()) {
                    LogPacker logPacker = new LogPacker();
                    logPacker.setLevel(level);
                    cacheFile = logPacker.pack(owner.context, startDate, endDate, cacheDir);
                }
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void submitLog() {
        if (cacheFile != null && cacheFile.exists()) {
            owner.tasks.add(owner.new UploadTask(tag, description, cacheFile, upload));
        }
        // Runs whether or not an upload task was added, so the manager always gets its
        // upload-or-clear pass.
        owner.uploadOrClear(0L);
    }
}
