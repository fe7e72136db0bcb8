/*
 * Holds, in one INSTANCE, the app context and session facts that crash reports read. init() must
 * run before the getters that use the context (device id, carrier, package name), which otherwise
 * find it null. The report URL and console key come from CrashReporterImpl's custom values.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * What the reports say about the app and the session, and the server settings taken from the
 * service constants.
 */
final class AppEnvironment
{
    static final AppEnvironment INSTANCE = new AppEnvironment();

    private Context context;
    private String gameCode;
    private long sessionStart;
    private long lastTime;
    private Map<String, String> sharedLibs = new HashMap<String, String>();

    void setGameCode(String gameCode)
    {
        this.gameCode = gameCode;
    }

    /**
     * Starts the session and hashes the app's own native libraries.
     */
    void init(Context context)
    {
        this.context = context;
        sessionStart = System.currentTimeMillis();
        // Appending "" turns a null directory path into the text "null", so File is never given
        // null; if the directory check fails, sharedLibs stays an empty map.
        File libDir = new File(context.getApplicationInfo().nativeLibraryDir + "");
        if (libDir.isDirectory())
            sharedLibs = CrashReportUtils.collectSharedLibHashes(libDir);
    }

    void setLastTime(long lastTime)
    {
        this.lastTime = lastTime;
    }

    long getSessionStart()
    {
        return sessionStart;
    }

    Context getContext()
    {
        return context;
    }

    String getDeviceId()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    String getCarrierName()
    {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the carrier is null.
        return telephony == null ? null : telephony.getNetworkOperatorName();
    }

    long getCrashTimeMillis()
    {
        // Gives the time of the call, not a stored time.
        return System.currentTimeMillis();
    }

    Map<String, String> getSharedLibs()
    {
        return sharedLibs;
    }

    String getPackageName()
    {
        return context.getPackageName();
    }

    String getUserKey()
    {
        // Comes from the user name saved in CrashPreferences.
        return CrashPreferences.getInstance().getUserName();
    }

    /**
     * The crash upload URL from the service constants; empty until they have arrived.
     */
    String getReportUrl()
    {
        return CrashReporterImpl.getInstance().getCustomValue("report_url", "");
    }

    String getConsoleKey()
    {
        // Empty until the service constants arrive, like the report URL.
        return CrashReporterImpl.getInstance().getCustomValue("console_key", "");
    }
}
