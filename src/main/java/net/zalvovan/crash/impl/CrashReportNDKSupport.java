/*
 * Installs and loads a native crash-reporting library, then hands it the filesDir/nmscrash
 * directory through RegisterForNativeCrash. installAndLoadCrashReportNDK deletes legacy library
 * files and calls loadNdkLibrary. loadNdkLibrary makes sure libnmscrash64-v2.so sits in
 * filesDir/nmscrash/lib, copying it from several sources if needed, and loads it with System.load,
 * retrying with the armeabi asset after a link error. onNativeCrashReport takes a dump path and
 * status and forwards existing dumps to CrashReporterImpl.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import net.zalvovan.crash.CrashReporter;

public class CrashReportNDKSupport
{
	/**
	 * The asset subfolder is named after CrashReportUtils.getCpuType(), so the first copy attempt
	 * reads "<cpu type>/libnmscrash64-v2.so" from the assets.
	 */
	private static final String ndkDirectory = CrashReportUtils.getCpuType() + "/";
	/**
	 * Can only be called after System.load has loaded the library that implements it.
	 */
	public native boolean RegisterForNativeCrash(String s);

	/**
	 * Names deleted from filesDir/nmscrash/lib before the current library is loaded.
	 */
	private static final String[] legacyLibraryNames = new String[]{
		"libcorkscrew.so",
		"libnmscrash.so",
		"libcorkscrew.txt",
		"libnmscrash.txt",
		"libnmscrash64-v1.so"
	};

	public static CrashReportNDKSupport getInstance()
	{
		return NdkSupportHolder.instance;
	}

	public boolean installAndLoadCrashReportNDK(Context context)
	{
		if (CrashReporter.getConfiguration(context).isNDKSupport() == false)
		{
			CrashLog.logInfo("NDK Install Skipped");

			// Returns true when NDK support is off, so callers see a skipped install as success.
			return true;
		}

		String strNativeLibraryDirectory = context.getFilesDir().getAbsolutePath() + "/nmscrash/lib/";

		for (String legacyName : legacyLibraryNames)
		{
			File file = new File(strNativeLibraryDirectory + legacyName);

			if (file.exists() == true)
			{
				CrashLog.logInfo("Legacy NDK Library " + legacyName + " will be deleted.");

				file.delete();
			}
		}

		boolean bSucceeded = loadNdkLibrary(context);
		if (bSucceeded == false)
		{
			CrashLog.logError("Native Crash Report Library Install Fail!");
			return false;
		}

		CrashLog.logInfo("Native Crash Report Library Install Success!");

		String strCrashReportInfoDirectory = context.getFilesDir().getAbsolutePath() + "/nmscrash";

		// Runs only after a successful load, because the native method does not exist before then;
		// the path has no trailing slash, unlike the lib directory above.
		RegisterForNativeCrash(strCrashReportInfoDirectory);

		return bSucceeded;
	}

	private boolean loadNdkLibrary(Context context)
	{
		File installedFile = new File(context.getFilesDir() + "/nmscrash/lib/libnmscrash64-v2.so");
		File existedDataLibdir = new File(context.getApplicationInfo().dataDir + "/lib/libnmscrash64-v2.so");
		File existedNativeLibraryDirectory = new File(context.getApplicationInfo().nativeLibraryDir + "/libnmscrash64-v2.so");

		// An existing installed copy is reused as it is; copying happens only when the file is
		// missing.
		boolean result = installedFile.exists();

		if (result == true)
		{
			CrashLog.logInfo("Native Crash Report Library Has Already Installed.");
		}
		else
		{
			// Sources are tried in order, each only if the one before failed: the CPU-specific
			// asset, then dataDir/lib, then nativeLibraryDir.
			result = CrashReportUtils.copyAssetToFile(context, ndkDirectory + "libnmscrash64-v2.so", "/nmscrash/lib/libnmscrash64-v2.so");
			if (result == false)
			{
				result = CrashReportUtils.copyFile(existedDataLibdir, new File(context.getFilesDir() + "/nmscrash/lib/libnmscrash64-v2.so"));
			}
			if (result == false)
			{
				result = CrashReportUtils.copyFile(existedNativeLibraryDirectory, new File(context.getFilesDir() + "/nmscrash/lib/libnmscrash64-v2.so"));
			}
		}

		if (result == true)
		{
			String ndkLibFullPath = context.getFilesDir().getAbsolutePath() + "/nmscrash/lib/" + "libnmscrash64-v2.so";
			try
			{
				System.load(ndkLibFullPath);
			}
			catch (UnsatisfiedLinkError unsatisfiedLinkError)
			{
				// Only a link error triggers the armeabi retry; any other Exception from the load
				// gives false at once.
				result = loadLibraryFallback(context, ndkLibFullPath);
			}
			catch (Exception exception)
			{
				result = false;
			}
		}

		return result;
	}

	// Replaces the installed library with the armeabi build from the assets and loads it again
	private static boolean loadLibraryFallback(Context context, String ndkLibFullPath)
	{
		boolean result;
		// The installed copy is deleted first, so the armeabi asset copied next takes its place at
		// the same path.
		CrashReportUtils.deleteFile(new File(ndkLibFullPath));
		CrashReportUtils.copyAssetToFile(context, "armeabi/libnmscrash64-v2.so", "/nmscrash/lib/libnmscrash64-v2.so");
		try
		{
			System.load(ndkLibFullPath);
			result = true;
		}
		catch (UnsatisfiedLinkError unsatisfiedLinkError)
		{
			result = false;
			CrashLog.logError(unsatisfiedLinkError.toString());
		}
		return result;
	}

	public void onNativeCrashReport(String strDumpFilePath, int status)
	{
		CrashLog.logInfo("onNativeCrashReport Called" + " - path : " + strDumpFilePath + " / tag : " + status);

		// Forwards only when the path is non-empty and the file exists; the status goes on
		// unchanged as the tag.
		if (TextUtils.isEmpty(strDumpFilePath) == false && new File(strDumpFilePath).exists())
		{
			CrashReporterImpl.getInstance().recordNdkCrash(strDumpFilePath, status);
		}
		else
		{
			CrashLog.logInfo("onNativeCrashReport Skip" + " : " + "NDK Crash Dump File is not available");
		}
	}

	public void deletePreviousDumpFiles(Context context)
	{
		// Deletes the entries directly inside filesDir/nmscrash/ndk_crashes; the directory itself
		// is kept.
		File dumpFileDir = new File(context.getFilesDir(), "/nmscrash/ndk_crashes");
		if (dumpFileDir.exists())
		{
			File[] files = dumpFileDir.listFiles();
			for (File file : files)
				file.delete();
		}
	}

}
