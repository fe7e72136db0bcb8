package com.xiaomi.push.log;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs log records into a zip archive. Records are lines "time-in-ms TAB level TAB message" in the
 * files of LOG_DIR under the app's files dir; levels are android.util.Log priorities.
 */
class LogPacker {
    static final String LOG_DIR = "pushlog";

    private int level = android.util.Log.VERBOSE;

    void setLevel(int level) {
        this.level = level;
    }

    /**
     * The archive of the records logged in [from, to] at or above the level, written into dir; null
     * when the logs cannot be read or the archive cannot be written.
     */
    File pack(Context context, Date from, Date to, File dir) {
        File[] logs = new File(context.getFilesDir(), LOG_DIR).listFiles();
        File archive = new File(dir, "log-" + from.getTime() + "-" + to.getTime() + ".zip");
        try {
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive));
            zip.putNextEntry(new ZipEntry("log.txt"));
            for (int i = 0; logs != null && i < logs.length; i++) {
                BufferedReader reader = new BufferedReader(new FileReader(logs[i]));
                for (String line; (line = reader.readLine()) != null;) {
                    String[] fields = line.split("\t", 3);
                    try {
                        long time = Long.parseLong(fields[0]);
                        if (fields.length == 3 && time >= from.getTime() && time <= to.getTime()
                                && Integer.parseInt(fields[1]) >= level) {
                            zip.write((line + "\n").getBytes("UTF-8"));
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                reader.close();
            }
            zip.close();
            return archive;
        } catch (IOException e) {
            archive.delete();
            return null;
        }
    }
}
