/*
 * Robolectric tests for LogManager2.archive. setUp writes a push.log of tab-separated time, level
 * and message lines, plus one malformed line, and points the upload URL at a local CollectServer.
 * Archiving at WARN for times 2000 to 3000 must keep only records at or above that level inside
 * the window, zip them and upload them with tag and desc parameters. Without upload, the archive
 * stays in the external .logcache directory. Without mounted external storage, nothing is uploaded
 * or cached.
 */
package com.xiaomi.push.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.CollectServer;

@RunWith(RobolectricTestRunner.class)
public class LogManager2Test {
    private CollectServer server;
    private Context c;
    private File cache;

    @Before
    public void setUp() throws Exception {
        server = new CollectServer();
        // External storage starts mounted for each test; the storage test unmounts it itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        c = RuntimeEnvironment.getApplication();
        if (c.getApplicationInfo().metaData == null) c.getApplicationInfo().metaData = new Bundle();
        c.getApplicationInfo().metaData.putString(LogManager2.KEY_UPLOAD_URL, server.url("/upload"));
        File dir = new File(c.getFilesDir(), LogPacker.LOG_DIR);
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, "push.log"));
        // Only 2000/6 and 3000/5 fall inside [2000, 3000] at WARN (5) or above; 1000 and 4000 lie
        // outside, 2500 has level 3, and the text line has no fields.
        w.write("1000\t6\tbefore\n2000\t6\tfirst\n2500\t3\tdebug\nnot a record\n3000\t5\tlast\n4000\t6\tafter\n");
        w.close();
        // Archives that are not uploaded are expected to wait in this directory.
        cache = new File(c.getExternalFilesDir(null), ".logcache");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void archive(boolean upload) throws Exception {
        LogManager2 manager = new LogManager2(c);
        manager.archive(android.util.Log.WARN, new Date(2000), new Date(3000), "tag-1", "desc 1", upload);
        // Submitting an empty task and waiting on it gives the archive work, queued earlier on
        // manager.executor, time to finish before the assertions run.
        manager.executor.submit(new Runnable() {
            public void run() {
            }
        }).get();
    }

    @Test
    public void archivesTheWindowAtOrAboveTheLevelAndUploadsIt() throws Exception {
        archive(true);
        List<CollectServer.Request> uploads = server.received("/upload");
        assertEquals(1, uploads.size());
        assertEquals("tag-1", uploads.get(0).params.get("tag"));
        assertEquals("desc 1", uploads.get(0).params.get("desc"));
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploads.get(0).body));
        zip.getNextEntry();
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int b; (b = zip.read()) != -1;) records.write(b);
        assertEquals("2000\t6\tfirst\n3000\t5\tlast\n", records.toString("UTF-8"));
        // After a successful upload, no archive is left in the cache.
        assertEquals(0, cache.list().length);

        archive(false);
        assertEquals(1, server.received("/upload").size());
        // With upload off, the server gets nothing new and exactly one archive is kept in the
        // cache.
        assertEquals(1, cache.list().length);
    }

    @Test
    public void withoutExternalStorageNothingIsQueued() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        archive(true);
        assertTrue(server.received("/upload").isEmpty());
        // The cache directory may not be created at all when storage is removed, so either a
        // missing or an empty directory passes.
        assertTrue(!cache.exists() || cache.list().length == 0);
    }
}
