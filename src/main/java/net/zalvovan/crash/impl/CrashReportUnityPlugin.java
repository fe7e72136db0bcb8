/*
 * A static bridge for Unity callers. Most methods log the call through CrashLog and forward to
 * CrashReporter or CrashReporterImpl. The initialize overloads set the log tag and level and
 * choose NDK support from the stored scripting backend before initializing the reporter. The _log
 * methods take exception details as parallel arrays, a Throwable or a stack-trace string, check
 * them, and record them with CrashReporterImpl when reporting is enabled; the Throwable variant
 * and the array variants also forward to CrittercismBridge when it is active. Each swallows every
 * Throwable, and all but the array-based _logCrashException rethrow ThreadDeath.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.location.Location;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

public class CrashReportUnityPlugin
{
	/**
	 * Reads the stored scripting backend, so setUnityScriptingBackend must be called before this
	 * for it to count: "mono" turns NDK support off, and any other value turns it on.
	 */
	public synchronized static void initialize(Context context, String strGameCode)
	{
		CrashLog.setTag("CrashReporter");
		CrashLog.setLevel(LogLevel.D);

		CrashLog.logInfo("CrashReportUnityPlugin.initialize(context, gameCode) called:  " + strGameCode + " ");

		CrashReportConfiguration crConfiguration = CrashReporter.getConfiguration(context);
		if (crConfiguration.getUnityScriptingBackend().equals("mono"))
		{
			crConfiguration.setNDKSupport(false);
		}
		else
		{
			crConfiguration.setNDKSupport(true);
		}

		CrashReporter.initialize(context, strGameCode);
	}

	/**
	 * Same sequence as the two-argument initialize, but also passes the Crittercism app id on to
	 * CrashReporter.
	 */
	public synchronized static void initialize(Context context, String strGameCode, String strCrittercismAppId)
	{
		CrashLog.setTag("CrashReporter");
		CrashLog.setLevel(LogLevel.D);

		CrashLog.logInfo("CrashReportUnityPlugin.initialize(context, gameCode, crittercismAppId) called:  " + strGameCode + " " + strCrittercismAppId);

		CrashReportConfiguration crConfiguration = CrashReporter.getConfiguration(context);
		if (crConfiguration.getUnityScriptingBackend().equals("mono"))
		{
			crConfiguration.setNDKSupport(false);
		}
		else
		{
			crConfiguration.setNDKSupport(true);
		}

		CrashReporter.initialize(context, strGameCode, strCrittercismAppId);
	}

	public static void setUnityVersion(Context context, String strVersion)
	{
		CrashReportConfiguration crConfiguration = CrashReporter.getConfiguration(context);
		// Stored in CrashPreferences through the configuration; it does not need initialize to
		// have run.
		crConfiguration.setUnityVersion(strVersion);
	}

	public static void setUnityScriptingBackend(Context context, String strBackend)
	{
		CrashReportConfiguration crConfiguration = CrashReporter.getConfiguration(context);
		crConfiguration.setUnityScriptingBackend(strBackend);
	}

	/**
	 * Kept so existing callers still link; it does nothing.
	 */
	@Deprecated
	public static void setLogging(Context context, boolean bIsLogging)
	{
	}

	@Deprecated
	public static void setPopup(Context context, boolean bIsPopup)
	{
	}
	
	public static boolean getOptOutStatus()
	{
		CrashLog.logInfo("CrashReportUnityPlugin.getOptOutStatus called: ");

		return CrashReporter.getOptOutStatus();
	}

	public static void setOptOutStatus(boolean optOut)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.setOptOutStatus called: " + optOut);

		CrashReporter.setOptOutStatus(optOut);
	}

	public static void setMetadata(JSONObject metadata)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.setMetadata called: " + metadata.toString());

		CrashReporter.setMetadata(metadata);
	}

	public static void setUserKey(String strAccountID)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.setUserKey called: " + strAccountID);
		CrashReporter.setUserKey(strAccountID);
	}

	public static void leaveBreadcrumb(String strBreadcrumb)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.leaveBreadcrumb called: " + strBreadcrumb);
		CrashReporter.leaveBreadcrumb(strBreadcrumb);
	}

	public static void logHandledException(Throwable throwable)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.logHandledException(throwable) called: ");
		CrashReporter.logHandledException(throwable);
	}

	public static void beginTransaction(String name)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.beginTransaction called: " + name);
		CrashReporter.beginTransaction(name);
	}

	public static void endTransaction(String name)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.endTransaction called: " + name);
		CrashReporter.endTransaction(name);
	}

	public static void failTransaction(String name)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.failTransaction called: " + name);
		CrashReporter.failTransaction(name);
	}

	public static int getTransactionValue(String name)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.getTransactionValue called: " + name);

		return CrashReporter.getTransactionValue(name);
	}

	public static void setTransactionValue(String name, int value)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.getTransactionValue called: " + name + " " + value);
		CrashReporter.setTransactionValue(name, value);
	}

	public static void updateLocation(Location location)
	{
		CrashLog.logInfo("CrashReportUnityPlugin.updateLocation called: " + location);
		CrashReporter.updateLocation(location);
	}

	public static int checkAPI()
	{
		CrashLog.logInfo("CrashReportUnityPlugin.checkAPI called: ");

		// Returns the API level reported by the impl.
		return CrashReporterImpl.getInstance().getApiLevel();
	}

	public static void _logCrashException(final Throwable throwable)
	{
	    try
	    {
	    	CrashLog.logInfo("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + throwable.getMessage());
	    	
	        if (CrashReporterImpl.getInstance().isCrashReportingEnabled())
	        {
	        	// Recorded as UNITY_UNCHECKED, the same type the other _logCrashException
	        	// overloads use.
	        	CrashReporterImpl.getInstance().recordJavaException(throwable, CrashType.UNITY_UNCHECKED, true);
			}

			if (CrashReporterImpl.getInstance().isCrittercismActive())
			{
				// The Crittercism side receives the original throwable as the only argument, not a
				// ThrowableUnity.
				CrittercismBridge.invoke(2, new Object[] { throwable }, CrashSource.CRITTERCISM);
			}
	    }
	    catch(ThreadDeath t)
	    {
	        // ThreadDeath is rethrown so a thread being stopped still stops; every other Throwable
	        // is dropped so reporting never fails back into the Unity caller.
	        throw t;
	    }
	    catch(Throwable t)
	    {
	    }
	}

	public static void _logCrashException(String strSourceName, String strExceptionType, String[] strExceptionClass,
			String[] strExceptionClassPath, String[] strExceptionFileName, int[] iLineNumber)
	{
		try
		{
			CrashLog.logInfo("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: " + strSourceName + " " + strExceptionType);

			if ((strSourceName == null) || (strExceptionType == null)
					|| (strExceptionClass == null) || (strExceptionClassPath == null)
					|| (strExceptionFileName == null) || (iLineNumber == null))
			{
				CrashLog.logInfo("Unable to handle application crash. Missing parameters");
			}
			else if (!haveMatchingLengths(new Object[] { strExceptionClass, strExceptionClassPath,
					strExceptionFileName, iLineNumber }))
			{
				// For example, class, path and file arrays of length 3 with a line array of length
				// 2 fail the length check, are logged, and nothing is recorded.
				CrashLog.logInfo("Unable to handle application crash. Missing stack elements");
			}
			else
			{
 				if (CrashReporterImpl.getInstance().isCrashReportingEnabled())
 				{
 					// Only reached when all six arguments are non-null and the four arrays have
 					// equal lengths.
 					CrashReporterImpl.getInstance().recordJavaException(new ThrowableUnity(strSourceName, strExceptionType, strExceptionClass, strExceptionClassPath,
								strExceptionFileName, iLineNumber), CrashType.UNITY_UNCHECKED, true);
 				}
				
				if (CrashReporterImpl.getInstance().isCrittercismActive())
				{
					// Crittercism gets the raw arguments rather than the ThrowableUnity built
					// above.
					CrittercismBridge.invoke(0, new Object[] {strSourceName,
							strExceptionType, strExceptionClass, strExceptionClassPath,
							strExceptionFileName, iLineNumber }, CrashSource.CRITTERCISM_UNITY);
				}
			}
		}
		catch (Throwable throwable)
		{
		}
	}
	
	public static void _logHandledException(String strSourceName, String strExceptionType, String[] strExceptionClass,
			String[] strExceptionClassPath, String[] strExceptionFileName, int[] iLineNumber)
	{
		try
		{
			CrashLog.logInfo("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + strSourceName);

			// Only the name, type and class array are checked; the path, file and line arrays may
			// be null or of other lengths and are still passed on.
			if ((strSourceName == null) || (strExceptionType == null)
					|| (strExceptionClass == null))
			{
				CrashLog.logInfo("Calling logHandledException with null parameter(s). Nothing will be report");
			}
			else
			{
				if (CrashReporterImpl.getInstance().isCrashReportingEnabled())
				{
					// Recorded as UNITY_CHECKED, which separates handled exceptions from the
					// UNITY_UNCHECKED crashes.
					CrashReporterImpl.getInstance().recordJavaException(new ThrowableUnity(strSourceName, strExceptionType, strExceptionClass, strExceptionClassPath,
							strExceptionFileName, iLineNumber), CrashType.UNITY_CHECKED, true);
				}
				
				if (CrashReporterImpl.getInstance().isCrittercismActive())
				{
					CrittercismBridge.invoke(1, new Object[] { strSourceName,
							strExceptionType, strExceptionClass, strExceptionClassPath,
							strExceptionFileName, iLineNumber }, CrashSource.CRITTERCISM_UNITY);
				}
			}
		}
		catch (ThreadDeath t)
		{
			throw t;
		}
		catch (Throwable t)
		{
		}
	}
	
	public static void _logCrashException(String strSourceName, String strExceptionType, String strStackTrace)
	{
		try
		{
			CrashLog.logInfo("CrashReportUnityPlugin._logCrashException(String, String, String) called: " + strSourceName + strExceptionType + strStackTrace);

			if ((strSourceName == null) || (strExceptionType == null) || (strStackTrace == null))
			{
				CrashLog.logInfo("Unable to handle application crash. Missing parameters");
			}
			else
			{
				if (CrashReporterImpl.getInstance().isCrashReportingEnabled())
				{
					// Unlike the array form, this string form never forwards to CrittercismBridge.
					CrashReporterImpl.getInstance().recordJavaException(new ThrowableUnity(strSourceName, strExceptionType, strStackTrace), CrashType.UNITY_UNCHECKED, true);
				}
			}
		}
		catch (ThreadDeath t)
		{
			throw t;
		}
		catch (Throwable t)
		{
		}
	}
	
	public static void _logHandledException(String strSourceName, String strExceptionType, String strStackTrace)
	{
		try
		{
			CrashLog.logInfo("CrashReportUnityPlugin._logHandledException(String, String, String) called: " + strSourceName + strExceptionType + strStackTrace);

			if ((strSourceName == null) || (strExceptionType == null) || (strStackTrace == null))
			{
				CrashLog.logInfo("Unable to handle application crash. Missing parameters");
			}
			else
			{
				if (CrashReporterImpl.getInstance().isCrashReportingEnabled())
				{
					// Same checks as the string-form _logCrashException, but the exception is
					// recorded as UNITY_CHECKED.
					CrashReporterImpl.getInstance().recordJavaException(new ThrowableUnity(strSourceName, strExceptionType, strStackTrace), CrashType.UNITY_CHECKED, true);
				}
			}
		}
		catch (ThreadDeath t)
		{
			throw t;
		}
		catch (Throwable t)
		{
		}
	}
	
	// True when all given arrays are non-null and as long as the first one
	private static boolean haveMatchingLengths(Object[] arrayObjects)
	{
		boolean rc = true;
		
		// Uses reflection through Array.getLength, so String[] and int[] can be compared together.
		// An empty input or a null first element gives false. For example, {String[2], String[2],
		// String[2], int[2]} gives true, and a null or a length-3 array in any later slot returns
		// false at once.
		if ((arrayObjects.length <= 0) || (arrayObjects[0] == null))
		{
			rc = false;
		}
		else {
			int iLength = Array.getLength(arrayObjects[0]);
			for (int i = 1; i < arrayObjects.length; i++)
			{
				if (arrayObjects[i] == null)
				{
					return false;
				}
				if (Array.getLength(arrayObjects[i]) != iLength)
				{
					return false;
				}
			}
		}
		
		return rc;
	}
}
