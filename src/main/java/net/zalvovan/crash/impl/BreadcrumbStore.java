/*
 * Keeps an app-wide log of breadcrumbs, one JSON file per event, under nmscrash/bc_current in the
 * app's files directory. initialize() must run first: it sets the context, a session id in epoch
 * seconds and a zeroed sequence, moves leftover files to bc_last, and writes a session_start
 * entry. Each file is named sessionId.NNN.bc from the shared sequence, so sorting by that number
 * restores write order. getBreadcrumbs() reads one directory back as a JSON array string, and
 * clearLast() empties bc_last.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BreadcrumbStore
{
    static final BreadcrumbStore INSTANCE = new BreadcrumbStore();

    Context context;
    String sessionId;
    /**
     * Holds the next sequence number. Every writer takes it with getAndIncrement, and
     * DuplicateMessageTracker steps it back so a repeated entry overwrites the previous file.
     */
    AtomicInteger sequence;

    /**
     * Turned off by a "CRASH" breadcrumb; nothing in this class turns it back on.
     */
    private AtomicBoolean enabled = new AtomicBoolean(true);
    /**
     * Holds network-event file names in write order; leaveBreadcrumbArray caps the list at six.
     */
    private CopyOnWriteArrayList networkEventFiles = new CopyOnWriteArrayList();
    private CopyOnWriteArrayList handledExceptionFiles = new CopyOnWriteArrayList();
    private DuplicateMessageTracker duplicateTracker = new DuplicateMessageTracker(this);

    private BreadcrumbStore()
    {
    }

    public void initialize(Context applicationContext)
    {
        context = applicationContext;
        sessionId = Long.toString(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000);
        sequence = new AtomicInteger();
        // Runs before writeSessionStart so the previous run's files leave bc_current before this
        // session's first file, sequence 000, is written there.
        moveCurrentToLast();
        CrashLog.logDebug("initialize Breadcrumb, sessionId = " + sessionId);
        writeSessionStart();
    }

    private synchronized void writeSessionStart()
    {
        long timestamp = EnvironmentInfo.now();
        AppEnvironment.INSTANCE.setLastTime(timestamp);

        JSONObject object = new JSONObject();
        try
        {
            object.put("content", "session_start");
            object.put("now", timestamp);
            object.put("type", 1);
            CrashLog.logDebug("leaveBreadcrumb = " + object.toString());
        }
        catch (JSONException e)
        {
            return;
        }

        // For session 123 and sequence 7 this gives "123.007.bc". %03d only pads, so 1000 gives
        // "123.1000.bc", which the comparator still orders numerically.
        String newFileName = this.sessionId + "." + String.format("%03d", this.sequence.getAndIncrement()) + ".bc";
        File newFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + newFileName);
        CrashReportUtils.writeJsonFile(newFile, object);
    }

    public synchronized void leaveBreadcrumb(String message, BreadcrumbType type)
    {
        if (TextUtils.isEmpty(message))
        {
            return;
        }

        if (enabled.get())
        {
            // Messages longer than 500 characters are cut to their first 490.
            if (message.length() > 500)
            {
                message = message.substring(0, 490);
            }

            // The CRASH breadcrumb itself is still written; only later calls are ignored.
            if (message.equals("CRASH"))
            {
                enabled.set(false);
            }

            // Non-user breadcrumbs go through duplicate folding, which may rewrite the message and
            // step the sequence back. A user-defined breadcrumb breaks any run of repeats by
            // clearing the tracker.
            if (type != BreadcrumbType.BREADCRUMB_USER_DEFINED) {
                message = this.duplicateTracker.deduplicate(message);
            }
            else
            {
                this.duplicateTracker.lastMessage = "";
                this.duplicateTracker.repeatCount = 0;
            }

            JSONObject object = new JSONObject();
            try
            {
                object.put("content", message);
                object.put("now", EnvironmentInfo.now());
                object.put("type", type.getValue());
                CrashLog.logDebug("leaveBreadcrumb = " + object.toString());
            }
            catch (JSONException e)
            {
                return;
            }

            String newFileName = this.sessionId + "." + String.format("%03d", this.sequence.getAndIncrement()) + ".bc";
            File newFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + newFileName);
            CrashReportUtils.writeJsonFile(newFile, object);

            if (type == BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION)
            {
                // Keeps at most six handled-exception files. When six are listed, the oldest file
                // is deleted and dropped from the list before the new name is added.
                if (this.handledExceptionFiles.size() >= 6)
                {
                    deleteBreadcrumb((String) this.handledExceptionFiles.get(0));
                    this.handledExceptionFiles.remove(0);
                }
                this.handledExceptionFiles.add(newFileName);
            }
        }
    }

    /**
     * Writes a JSON array as the content of one breadcrumb. Unlike leaveBreadcrumb, it skips the
     * enabled check, the length limit and duplicate folding.
     */
    public synchronized void leaveBreadcrumbArray(JSONArray inArray, BreadcrumbType type)
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("content", inArray);
            object.put("now", EnvironmentInfo.now());
            object.put("type", type.getValue());
            CrashLog.logDebug("leaveBreadcrumb = " + object.toString());
        }
        catch (JSONException e)
        {
            return;
        }

        String newFileName = sessionId + "." + String.format("%03d", sequence.getAndIncrement()) + ".bc";
        File newFile = new File(context.getFilesDir(), "/nmscrash//bc_current/" + newFileName);
        CrashReportUtils.writeJsonFile(newFile, object);

        if (type == BreadcrumbType.BREADCRUMB_NETWORK_EVENT)
        {
            if (this.networkEventFiles.size() >= 6)
            {
                deleteBreadcrumb((String) this.networkEventFiles.get(0));
                this.networkEventFiles.remove(0);
            }
            this.networkEventFiles.add(newFileName);
        }
    }

    /**
     * Renames every .bc file in bc_current into bc_last; a rename that fails is not reported.
     */
    private void moveCurrentToLast()
    {
        File dir = new File(context.getFilesDir(), "/nmscrash//bc_current");
        if (!dir.exists())
        {
            CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());
        String[] files = dir.list(new MoveBreadcrumbFilter(this));
        if (files == null)
        {
            return;
        }
        for (String file : files)
        {
            File from = new File(context.getFilesDir(), "/nmscrash//bc_current/" + file);
            File to = new File(context.getFilesDir(), "/nmscrash//bc_last/" + file);
            from.renameTo(to);
        }
    }

    public String getBreadcrumbs(BreadcrumbSource source)
    {
        String targetDirPath = "/nmscrash//bc_current";
        // Reading the previous session first moves everything still in bc_current, including this
        // session's files, into bc_last.
        if (source == BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB)
        {
            moveCurrentToLast();
            targetDirPath = "/nmscrash//bc_last";
        }

        File dir = new File(context.getFilesDir(), targetDirPath);

        if (!dir.exists())
        {
            CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
            // Returns null when the directory is missing. The same null comes back at the end when
            // a file holds invalid JSON.
            return null;
        }

        CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());

        String jsonString = null;
        String[] files = dir.list(new ReadBreadcrumbFilter(this));
        // Sorts by sequence number so the resulting array is in write order.
        Arrays.sort(files, new BreadcrumbOrderComparator(this));

        int BREADCRUMB_MAX = 100;
        if (files != null && files.length > BREADCRUMB_MAX)
        {
            files = trimToLimit(files);
        }

        try
        {
            JSONArray array = new JSONArray();

            for (String file : files)
            {
                // Only files whose name contains the current sessionId are read; any other file in
                // the directory is skipped.
                if (file.contains(sessionId))
                {
                    String breadcrumbString = CrashReportUtils.readFileToString(new File(context.getFilesDir(), targetDirPath + "/" + file));
                    if (!TextUtils.isEmpty(breadcrumbString))
                    {
                        JSONObject object = new JSONObject(breadcrumbString);
                        array.put(object);
                    }
                }
            }

            return array.toString();
        }
        catch (JSONException e)
        {
        }

        return jsonString;
    }

    /**
     * Applied to more than 100 sorted names, it keeps the first name and the newest 99. For 150
     * names, once the list holds 100, each further add first removes index 1, so names 2 to 51 are
     * dropped and 100 remain.
     */
    private static String[] trimToLimit(String[] files)
    {
        final int BREADCRUMB_MAX = 100;
        final int BREADCRUMB_ALWAYS_RECORDED = 1;
        CopyOnWriteArrayList alwaysRecorded = new CopyOnWriteArrayList();

        for (int i = 0; i < files.length; i++)
        {
            if (alwaysRecorded.size() >= BREADCRUMB_MAX)
            {
                alwaysRecorded.remove(BREADCRUMB_ALWAYS_RECORDED);
            }

            alwaysRecorded.add(files[i]);
        }

        return (String[]) alwaysRecorded.toArray(new String[alwaysRecorded.size()]);
    }

    public void clearLast()
    {
        File dir = new File(context.getFilesDir(), "/nmscrash//bc_last");
        if (!dir.exists())
        {
            CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
        }

        CrashLog.logDebug("Looking for files in " + dir.getAbsolutePath());
        String[] files = dir.list(new ClearBreadcrumbFilter(this));
        if (files == null)
        {
            return;
        }
        for (String file : files)
        {
            File breadcrumb = new File(context.getFilesDir(), "/nmscrash//bc_last/" + file);
            if (breadcrumb.exists())
            {
                breadcrumb.delete();
            }
        }
    }

    /**
     * Takes a bare file name and resolves it inside bc_current only.
     */
    private void deleteBreadcrumb(String filePath)
    {
        File file = new File(context.getFilesDir(), "/nmscrash//bc_current/" + filePath);
        if (file.exists())
        {
            file.delete();
        }
    }

    public String getSessionId() {
        return sessionId;
    }
}
