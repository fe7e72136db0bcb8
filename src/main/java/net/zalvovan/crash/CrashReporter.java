/*
 * A static entry point for crash reporting. Each method fetches the CrashReporterImpl singleton
 * and forwards its arguments unchanged, so all state lives in that singleton and the calls share
 * it. The three initialize overloads differ only in whether they pass null for the Crittercism app
 * id and config.
 */
package net.zalvovan.crash;

import android.content.Context;
import android.location.Location;

import java.net.URL;

import net.zalvovan.crash.impl.CrashReporterImpl;

import org.json.JSONObject;

public final class CrashReporter
{
	/**
	 * Told after an uncaught Java crash or a native crash has been written.
	 */
	public interface OnCrashListener
	{
		void onCrash();
	}

	public static String getVersion()
	{
		return CrashReporterImpl.getInstance().getVersion();
	}

	/**
	 * The returned configuration's constructor initializes CrashPreferences with this context, so
	 * it can be called before initialize.
	 */
	public static CrashReportConfiguration getConfiguration(Context context)
	{
		return CrashReporterImpl.getInstance().getConfiguration(context);
	}

	/**
	 * Passes null for both the Crittercism app id and its config.
	 */
	public static void initialize(Context context, String strGameCode)
	{
		CrashReporterImpl.getInstance().initialize(context, strGameCode, null, null);
	}

	public static void initialize(Context context, String strGameCode, String strCrittercismAppId)
	{
		CrashReporterImpl.getInstance().initialize(context, strGameCode, strCrittercismAppId, null);
	}

	/**
	 * The config is typed as Object and reaches the impl unchanged, so this layer checks nothing
	 * about it.
	 */
	public static void initialize(Context context, String strGameCode, String strCrittercismAppId, Object crittercismConfig)
	{
		CrashReporterImpl.getInstance().initialize(context, strGameCode, strCrittercismAppId, crittercismConfig);
	}

	/**
	 * Forwards to setUserKey on the impl, not to CrashReportConfiguration.setUserKey.
	 */
	public static void setUserKey(String strAccountID)
	{
		CrashReporterImpl.getInstance().setUserKey(strAccountID);
	}

	public static boolean didCrashOnLastLoad()
	{
		// Answered by whether the impl holds a previous crash report, not by anything tracked
		// here.
		return CrashReporterImpl.getInstance().hasPreviousCrashReport();
	}

	public static void setOnCrashListener(CrashReporter.OnCrashListener listener)
	{
		// The impl stores this listener and calls onCrash after it writes a crash.
		CrashReporterImpl.getInstance().setCrashListener(listener);
	}

	public static void logHandledException(Throwable t)
	{
		CrashReporterImpl.getInstance().recordHandledException(t);
	}

	public static void leaveBreadcrumb(String strBreadcrumb)
	{
		CrashReporterImpl.getInstance().logBreadcrumb(strBreadcrumb);
	}

	public static void logNetworkRequest(String method, URL url, long latency, long bytesRead, long bytesSent, int responseCode, Exception error)
	{
		// Latency, byte counts, response code and the error are all handed on as given, with no
		// checks here.
		CrashReporterImpl.getInstance().recordNetworkLog(method, url, latency, bytesRead, bytesSent, responseCode, error);
	}

	public static void setMetadata(JSONObject metadata)
	{
		// Passed to the impl's sendCustomData.
		CrashReporterImpl.getInstance().sendCustomData(metadata);
	}

	public static boolean getOptOutStatus()
	{
		// Reports the impl's Crittercism opt-out state.
		return CrashReporterImpl.getInstance().isCrittercismOptedOut();
	}

	public static void setOptOutStatus(boolean optOut)
	{
		CrashReporterImpl.getInstance().setOptOutStatus(optOut);
	}

	public static void beginTransaction(String name)
	{
		// Transactions are identified only by the name string, so begin, end, fail and the value
		// calls must use the same name to act on one transaction.
		CrashReporterImpl.getInstance().beginCrittercismTransaction(name);
	}

	public static void endTransaction(String name)
	{
		CrashReporterImpl.getInstance().endCrittercismTransaction(name);
	}

	public static void failTransaction(String name)
	{
		CrashReporterImpl.getInstance().failCrittercismTransaction(name);
	}

	public static int getTransactionValue(String name)
	{
		return CrashReporterImpl.getInstance().getCrittercismTransactionValue(name);
	}

	public static void setTransactionValue(String name, int value)
	{
		CrashReporterImpl.getInstance().setCrittercismTransactionValue(name, value);
	}

	public static void updateLocation(Location location)
	{
		CrashReporterImpl.getInstance().setLocation(location);
	}
}
