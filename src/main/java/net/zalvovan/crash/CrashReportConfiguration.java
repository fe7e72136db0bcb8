/*
 * Wraps the CrashPreferences singleton. Building an instance initializes the preferences with a
 * context, and the user key, NDK, Unity version and scripting backend accessors pass straight
 * through to it. The logging, popup and immediate-report options are fixed: their getters return
 * constants and their setters do nothing.
 */
package net.zalvovan.crash;

import android.content.Context;

import net.zalvovan.crash.impl.CrashPreferences;

public final class CrashReportConfiguration
{
	/**
	 * Every construction re-runs initialize on the shared singleton, so all instances read and
	 * write the same stored values.
	 */
	public CrashReportConfiguration(Context context)
	{
		CrashPreferences.getInstance().initialize(context);
	}

	public final boolean isLogging()
	{
		// Always false; setLogging has no effect on it.
		return false;
	}

	@Deprecated
	public final void setLogging(boolean bIsLogging)
	{
	}
	
	@Deprecated
	public final boolean isLastCrashReportPopup()
	{
		return false;
	}
	
	@Deprecated
	public final void setLastCrashReportPopup(boolean bIsPopup)
	{
	}

	@Deprecated
	public final boolean isCrashReportImmediately()
	{
		// Always true whatever setCrashReportImmediately was given.
		return true;
	}
	
	@Deprecated
	public final void setCrashReportImmediately(boolean bIsAuto)
	{
	}

	public final String getUserKey()
	{
		return CrashPreferences.getInstance().getUserName();
	}

	public final void setUserKey(String strUserName)
	{
		CrashPreferences.getInstance().setUserName(strUserName);
	}

	public final boolean isNDKSupport()
	{
		return CrashPreferences.getInstance().isNdkSupported();
	}

	/**
	 * installAndLoadCrashReportNDK reads this flag and skips installing the native library when it
	 * is false.
	 */
	public final void setNDKSupport(boolean uiSupport)
	{
		CrashPreferences.getInstance().setNdkSupported(uiSupport);
	}

	public final void setUnityVersion(String strUnityVersion)
	{
		CrashPreferences.getInstance().setUnityVersion(strUnityVersion);
	}

	public final String getUnityScriptingBackend()
	{
		return CrashPreferences.getInstance().getUnityScriptingBackend();
	}

	public final void setUnityScriptingBackend(String strBackend)
	{
		CrashPreferences.getInstance().setUnityScriptingBackend(strBackend);
	}
}
