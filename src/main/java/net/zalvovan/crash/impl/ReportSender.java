/*
 * Keeps one shared queue of network logs, each stored as a JSON file in nmscrash/network, and
 * uploads them in batches. addNetworkLog writes a file, leaves a network breadcrumb and calls send
 * once the queue reaches "networklog_count". restore re-queues files left by an earlier run.
 * Nothing is sent until start has been called and "networklog_url" is set, and a failed upload
 * returns its files to the queue for a later send.
 */
package net.zalvovan.crash.impl;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues network logs as files in nmscrash/network and uploads them as one gzip JSON array to
 * the "networklog_url" constant once "networklog_count" are waiting, or on flush.
 */
final class ReportSender
{
    static final ReportSender INSTANCE = new ReportSender();

    /**
     * Copy-on-write, so the callback on the request thread can add files while another thread
     * iterates the list.
     */
    private final List<File> pending = new CopyOnWriteArrayList<File>();
    /**
     * volatile, so a start call on one thread is seen by senders on other threads.
     */
    private volatile boolean started = false;

    /**
     * Takes back the logs an earlier run left unsent.
     */
    void restore()
    {
        File[] files = directory().listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            // Skips files already queued, so calling restore twice adds no duplicates.
            if (!pending.contains(files[i]))
                pending.add(files[i]);
        }
    }

    void start()
    {
        started = true;
    }

    void flush()
    {
        send(null);
    }

    /**
     * Uploads every queued log; on success their files are deleted. The callback, when given, is
     * told the result.
     */
    void send(final SendResultCallback callback)
    {
        String url = CrashReporterImpl.getInstance().getCustomValue("networklog_url", "");
        if (!started || pending.isEmpty() || url.length() == 0)
            return;
        final List<File> batch = new CopyOnWriteArrayList<File>(pending);
        // The batch is copied and then removed, so logs added during the upload wait for the next
        // send and are not deleted along with this batch.
        pending.removeAll(batch);
        JSONArray logs = new JSONArray();
        for (File file : batch)
        {
            try
            {
                logs.put(new JSONObject(CrashReportUtils.readFileToString(file)));
            }
            catch (Exception e)
            {
                // An unreadable or non-JSON file is deleted and left out of the array.
                CrashReportUtils.deleteFile(file);
            }
        }
        new ReportRequest(url, "POST").send(CrashReportUtils.gzipCompress(logs.toString()), new SendResultCallback()
        {
            @Override
            public void onSendResult(Result result, Map data, String field)
            {
                for (File file : batch)
                {
                    // On failure each file goes back to the end of the queue, behind any logs
                    // added since.
                    if (result.isSuccess())
                        CrashReportUtils.deleteFile(file);
                    else
                        pending.add(file);
                }
                if (callback != null)
                    callback.onSendResult(result, data, field);
            }
        }, RequestType.TYPE_CRASH_REPORT);
    }

    /**
     * Arguments as the reporter passes them: latency, then bytes sent, then bytes read. The log
     * also becomes a network breadcrumb.
     */
    void addNetworkLog(String protocol, String host, String path, String method, int statusCode, long latency,
            long bytesSent, long bytesRead, Exception error, String requestTag, String responseTag, String network)
    {
        JSONObject log = new JSONObject();
        try
        {
            log.put("protocol", protocol).put("host", host).put("path", path).put("method", method)
                    .put("status", statusCode).put("latency", latency).put("bytesSent", bytesSent)
                    .put("bytesRead", bytesRead).put("network", network).put("time", EnvironmentInfo.now());
            if (error != null)
                log.put("error", error.toString());
        }
        catch (JSONException e)
        {
            return;
        }
        BreadcrumbStore.INSTANCE.leaveBreadcrumbArray(new JSONArray().put(method).put(protocol + "://" + host + path)
                .put(statusCode).put(latency), BreadcrumbType.BREADCRUMB_NETWORK_EVENT);
        // Named by the current time and the queue size; time 5000 with 3 files queued gives
        // "5000.3.json".
        File file = new File(directory(), System.currentTimeMillis() + "." + pending.size() + ".json");
        // A file that fails to write is not queued, but its breadcrumb has already been left.
        if (CrashReportUtils.writeJsonFile(file, log))
            pending.add(file);
        // The default -1 turns the count trigger off; 0 or 1 sends after every log.
        int count = Integer.parseInt(CrashReporterImpl.getInstance().getCustomValue("networklog_count", "-1"));
        if (count >= 0 && pending.size() >= count)
            send(null);
    }

    private static File directory()
    {
        return new File(AppEnvironment.INSTANCE.getContext().getFilesDir(), "/nmscrash/network");
    }
}
