// Stand-in for the Crittercism crash SDK (com.crittercism.app.Crittercism), which is not served
// here: the static calls CrittercismBridge makes when the crash service chooses API 2. It keeps
// what it is told in memory, and its getters answer from that state.
package com.crittercism.app;

import android.content.Context;
import android.location.Location;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class Crittercism
{
    /** Every call in order, as "name:first argument". */
    public static final List<String> calls = new ArrayList<String>();
    public static String appId;
    public static CrittercismConfig config;
    public static String username;
    public static JSONObject metadata;
    public static Location location;
    private static boolean optOut;
    private static boolean crashedOnLastLoad;
    /** Transaction name to its state ("begun", "ended", "failed"). */
    public static final Map<String, String> transactions = new HashMap<String, String>();
    private static final Map<String, Integer> values = new HashMap<String, Integer>();

    private static synchronized void record(String name, Object first)
    {
        calls.add(name + ":" + first);
    }

    /**
     * Only records the id and config here; the real SDK starts its monitoring.
     */
    public static synchronized void initialize(Context context, String id, CrittercismConfig cfg)
    {
        record("initialize", id);
        appId = id;
        config = cfg;
    }

    /**
     * Always false here, since nothing sets crashedOnLastLoad; the real SDK reports whether the
     * previous run crashed.
     */
    public static boolean didCrashOnLastLoad()
    {
        return crashedOnLastLoad;
    }

    public static void logHandledException(Throwable t)
    {
        record("logHandledException", t.getMessage());
    }

    public static void leaveBreadcrumb(String text)
    {
        record("leaveBreadcrumb", text);
    }

    public static void logNetworkRequest(String method, URL url, long latency, long bytesRead, long bytesSent, int code, Exception e)
    {
        record("logNetworkRequest", method + " " + url + " " + code);
    }

    public static void setUsername(String name)
    {
        record("setUsername", name);
        username = name;
    }

    public static void setMetadata(JSONObject data)
    {
        record("setMetadata", data);
        metadata = data;
    }

    public static boolean getOptOutStatus()
    {
        return optOut;
    }

    public static void setOptOutStatus(boolean status)
    {
        record("setOptOutStatus", status);
        optOut = status;
    }

    /**
     * Transactions only change a state in the map here; the real SDK times and reports them.
     */
    public static synchronized void beginTransaction(String name)
    {
        transactions.put(name, "begun");
    }

    public static synchronized void endTransaction(String name)
    {
        transactions.put(name, "ended");
    }

    public static synchronized void failTransaction(String name)
    {
        transactions.put(name, "failed");
    }

    public static synchronized int getTransactionValue(String name)
    {
        Integer value = values.get(name);
        return value == null ? -1 : value;
    }

    public static synchronized void setTransactionValue(String name, int value)
    {
        values.put(name, value);
    }

    public static void updateLocation(Location where)
    {
        record("updateLocation", where.getLatitude() + "," + where.getLongitude());
        location = where;
    }

    public static void _logCrashException(String source, String type, String[] classes, String[] paths, String[] files, int[] lines)
    {
        record("_logCrashException", type + " " + source + " " + classes.length);
    }

    public static void _logHandledException(String source, String type, String[] classes, String[] paths, String[] files, int[] lines)
    {
        record("_logHandledException", type + " " + source + " " + classes.length);
    }
}
