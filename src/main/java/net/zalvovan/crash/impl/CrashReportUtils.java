/*
 * Collects device, memory, storage, battery, breadcrumb and shared-library data into a string map
 * keyed by ReportKey names, and moves that map between disk and the network. fillCrashData fills
 * the map. writeCrashReport stores it under the app files directory as escaped key=value lines,
 * which loadCrashReport reads back through the parser in parseProperties. sendCrashReport reads
 * the same keys to build a gzip-compressed JSON body for ReportRequest, and deleteCrashReport
 * removes the stored file. Other helpers request and parse server constants through
 * ConstantsStore, and use reflection to replace the socket implementation factory and wrap the
 * default SSL socket factories in TlsSocketFactory.
 */
package net.zalvovan.crash.impl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.Socket;
import java.net.SocketImpl;
import java.net.SocketImplFactory;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CrashReportUtils
{

	final String message;
	final StackTraceElement []stackTrace;

	private CrashReportUtils(String message, StackTraceElement []stackTrace)
	{
		this.message = message;
		this.stackTrace = stackTrace;
	}

	/**
	 * Makes the field accessible and reads it; pass a null object to read a static field. Returns
	 * null when the field is null or the read throws IllegalAccessException or
	 * IllegalArgumentException.
	 */
	public static Object getFieldValue(Field field, Object object)
	{
		Object result = null;

		if (field == null || field == null)
		{
			return result;
		}

		field.setAccessible(true);

		try
		{
			result = field.get(object);
		}
		catch (IllegalAccessException e)
		{
		}
		catch (IllegalArgumentException e)
		{
		}

		return result;
	}

	/** Closes each stream that was opened; a failure to close is ignored. */
	private static void closeQuietly(Closeable... streams)
	{
		for (Closeable stream : streams)
		{
			try
			{
				if (stream != null)
					stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Returns null only when the file does not exist. Read errors are swallowed, so a failed read
	 * returns whatever bytes were gathered before the failure, possibly an empty string.
	 */
	public static String readFileToString(File file)
	{
		if (file.exists() == false)
		{
			return null;
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		FileInputStream is = null;
		int length = 0;
		byte[] buffer = new byte[1024];

		try
		{
			is = new FileInputStream(file);

			while ((length = is.read(buffer)) >= 0)
			{
				bytes.write(buffer, 0, length);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly(is);
		}

		// ByteArrayOutputStream.toString decodes with the platform default charset, not an
		// explicit one.
		return bytes.toString();
	}

	/**
	 * There are two ways to install a socket factory. If Socket already holds a static
	 * SocketImplFactory, that factory is wrapped. Otherwise the class of a fresh Socket's
	 * SocketImpl is used. The TLS factories are installed only when a SocketImplCreator reports it
	 * can create implementations and setSocketImplFactory succeeds.
	 */
	public static void installSocketFactory()
	{
		if (TlsSocketFactory.isSupported() == false)
		{
			return;
		}

		boolean installed = false;
		// findFieldOfType returns the first declared Socket field whose type fits
		// SocketImplFactory, and a null object reads it as a static field.
		final SocketImplFactory factoryVal = (SocketImplFactory) getFieldValue(findFieldOfType(Socket.class, SocketImplFactory.class), null);

		if (factoryVal != null)
		{
			try
			{
				SocketImplCreator creator = new SocketImplCreator(factoryVal);
				// Socket.setSocketImplFactory may be set only once per process and throws
				// SocketException, an IOException, if already set; the catch below turns that into
				// installed = false.
				if ((installed = creator.canCreateSocketImpl()))
					Socket.setSocketImplFactory(creator);
			}
			catch (IOException e)
			{
				installed = false;
			}
		}
		else
		{
			// The unconnected Socket exists only so its SocketImpl field can be read to learn the
			// implementation class.
			Object impl = getFieldValue(findFieldOfType(Socket.class, SocketImpl.class), new Socket());

			if (impl != null)
			{
				try
				{
					if ((installed = (new SocketImplCreator(impl.getClass()).canCreateSocketImpl())))
					{
						Socket.setSocketImplFactory(new SocketImplCreator(impl.getClass()));
					}
				}
				catch (IOException e)
				{
					installed = false;
				}
			}
		}

		// Wrapping the SSL factories depends on the socket factory having been replaced first, so
		// a failed or skipped install leaves HTTPS settings untouched.
		if (installed)
			installTlsSocketFactories();
	}

	/**
	 * Fills report with string values under ReportKey names. The stack trace comes from the
	 * throwable if given, otherwise from the supplied text, otherwise from fillStackTrace with no
	 * throwable, which dumps all threads for NDK and leaves an empty string for other types.
	 */
	public static void fillCrashData(Context context, Map report, CrashType type, Throwable throwable, String stackTrace)
	{
		if (throwable != null)
		{
			fillStackTrace(report, type, throwable);
		}
		else if (!TextUtils.isEmpty(stackTrace))
		{
			report.put(ReportKey.STACK_TRACE.name(), stackTrace);
		}
		else
		{
			fillStackTrace(report, type, null);
		}

		report.put(ReportKey.PACKAGE_NAME.name(), context.getPackageName());
		report.put(ReportKey.PHONE_MODEL.name(), Build.MODEL);
		// Concatenates every public static field of Build and then Build.VERSION, the latter
		// prefixed with "VERSION.", one NAME=value line each.
		report.put(ReportKey.BUILD.name(), dumpStaticFields(Build.class, "") + dumpStaticFields(Build.VERSION.class, "VERSION"));
		report.put(ReportKey.ANDROID_VERSION.name(), Build.VERSION.RELEASE);
		report.put(ReportKey.BRAND.name(), Build.BRAND);
		report.put(ReportKey.PRODUCT.name(), Build.PRODUCT);
		report.put(ReportKey.CARRIER.name(), AppEnvironmentHolder.INSTANCE.getCarrierName());

		Locale locale = Locale.getDefault();
		String localeStr = locale.toString();
		report.put(ReportKey.LOCALE.name(), localeStr);
		report.put(ReportKey.TOTAL_MEM_SIZE.name(), Long.toString(getTotalMemory(context)));
		report.put(ReportKey.FREE_MEM_SIZE.name(), Long.toString(getFreeMemory(context)));

		int diskTotal = getDiskTotalMb(false);
		int diskFree = getDiskFreeMb(false);
		int sdTotal = getDiskTotalMb(true);
		int sdFree = getDiskFreeMb(true);
		report.put(ReportKey.DISK_TOTAL.name(), Integer.toString(diskTotal));
		report.put(ReportKey.DISK_FREE.name(), Integer.toString(diskFree));
		report.put(ReportKey.SD_TOTAL.name(), Integer.toString(sdTotal));
		report.put(ReportKey.SD_FREE.name(), Integer.toString(sdFree));

		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without keeping a registration.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// 50 is the value reported when either extra is missing.
		int batteryLevel = 50;
		if (level != -1 && scale != -1)
		{
			// The percentage is truncated, not rounded: level 3 and scale 4 give 75, and level 37
			// and scale 100 give 37.
			batteryLevel = (int) (((float) level / (float) scale) * 100.0f);
		}

		report.put(ReportKey.BATTERY.name(), Integer.toString(batteryLevel));
		// Writes 1 for portrait and 0 for every other orientation.
		report.put(ReportKey.ORIENTATION.name(), Integer.toString(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 0));
		report.put(ReportKey.CRASH_TIMESTAMP.name(), Long.toString(AppEnvironmentHolder.INSTANCE.getCrashTimeMillis()));

		String applicationFilePath = null;
		File f = context.getFilesDir();

		if (f != null)
		{
			applicationFilePath = f.getAbsolutePath();
		}
		else
		{
			CrashLog.logWarn("Couldn't retrieve ApplicationFilePath for : " + context.getPackageName());
			applicationFilePath = "Couldn't retrieve ApplicationFilePath";
		}

		report.put(ReportKey.FILE_PATH.name(), applicationFilePath);
		report.put(ReportKey.DEVICE_FEATURES.name(), getDeviceFeatures(context));

		PackageInfo pi = getPackageInfo(context);
		if (pi != null)
		{
			report.put(ReportKey.APP_VERSION_CODE.name(), Integer.toString(pi.versionCode));
			report.put(ReportKey.APP_VERSION_NAME.name(), pi.versionName != null ? pi.versionName : "not set");
		}

		if (hasPermission(context, "android.permission.READ_PHONE_STATE"))
		{
			String deviceId = getDeviceId(context);

			if (deviceId != null)
			{
				report.put(ReportKey.DEVICE_ID.name(), deviceId);
			}
		}

		Date now = Calendar.getInstance().getTime();
		// Pattern "Z" formats the offset as sign plus four digits, for example "+0900".
		SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
		String tz = sdf.format(now);
		// Inserts a colon after the sign and hours: "+0900" becomes "+09" + ":" + "00", that is
		// "+09:00".
		tz = tz.substring(0, 3) + ":" + tz.substring(3);
		report.put(ReportKey.TIME_ZONE.name(), tz);

		// read breadcrumb log
		String breadcrumb = null;
		// ANR and the three checked or Unity types read the current session's breadcrumbs; any
		// other type reads the previous session's.
		if (type == CrashType.ANR ||
			type == CrashType.JAVA_CHECKED ||
			type == CrashType.UNITY_CHECKED ||
			type == CrashType.UNITY_UNCHECKED)
		{
			breadcrumb = BreadcrumbStore.INSTANCE.getBreadcrumbs(BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
		}
		else
		{
			breadcrumb = BreadcrumbStore.INSTANCE.getBreadcrumbs(BreadcrumbSource.PREVIOUS_SESSION_BREADCRUMB);
		}

		if (!TextUtils.isEmpty(breadcrumb))
		{
			report.put(ReportKey.BREADCRUMB.name(), breadcrumb);
		}

		// Clear the stored breadcrumbs for native and unchecked crashes
		if (type == CrashType.NDK ||
			type == CrashType.UNITY_UNCHECKED ||
			type == CrashType.JAVA_UNCHECKED)
		{
			BreadcrumbStore.INSTANCE.clearLast();
		}

		// The PIRATED key carries the result of the root check as "1" or "0".
		if (isDeviceRooted())
		{
			report.put(ReportKey.PIRATED.name(), "1");
		}
		else
		{
			report.put(ReportKey.PIRATED.name(), "0");
		}

		// Each shared-library entry becomes a {"name": key, "hash": value} object in a JSON array.
		Map soLibs = AppEnvironmentHolder.INSTANCE.getSharedLibs();
		JSONArray arr = new JSONArray();

		for (Map.Entry item : (Set<Map.Entry>) soLibs.entrySet())
		{
			JSONObject obj = new JSONObject();
			try{
				obj.put("name", item.getKey());
				obj.put("hash", item.getValue());
			}catch (JSONException e)
			{
				// An entry whose put throws JSONException is left out of the array instead of
				// aborting the report.
				continue;
			}
			arr.put(obj);
		}
		
		// With no libraries the key is omitted, and sendCrashReport then sends an empty soFileInfo
		// array.
		if(arr.length() > 0)
			report.put(ReportKey.SO_DATA.name(), arr.toString());

		String unityVersion = CrashPreferences.getInstance().getUnityVersion();
		if (!TextUtils.isEmpty(unityVersion))
		{
			report.put(ReportKey.UNITY_VERSION.name(), unityVersion);
		}

		// This is heap headroom not yet claimed, in whole MB: a 256 MB maximum with 100 MB
		// currently claimed gives 156, ignoring free space inside the claimed heap.
		long vmFree = ( Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() ) / ( 1024 * 1024 );
		report.put(ReportKey.VM_FREE_MEM.name(), Long.toString(vmFree));

		// Integer division by 1048576 drops any partial megabyte.
		long vmMax = Runtime.getRuntime().maxMemory() / ( 1024 * 1024 );
		report.put(ReportKey.VM_MAX_MEM.name(), Long.toString(vmMax));
	}

	/**
	 * Reads the javax SSLSocketFactory held inside the Apache default SSLSocketFactory singleton,
	 * returning null if access is refused.
	 */
	private static SSLSocketFactory getLegacySslSocketFactory()
	{
		SSLSocketFactory result = null;

		org.apache.http.conn.ssl.SSLSocketFactory factory = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
		Field sslfactoryField = findFieldOfType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class);

		try
		{
			result = (SSLSocketFactory) sslfactoryField.get(factory);
		}
		catch (IllegalAccessException e)
		{
		}

		return result;
	}

	/**
	 * Searches only the fields declared by clazz itself, not inherited ones, and returns the first
	 * whose type is type or a subtype, already made accessible. Order follows getDeclaredFields;
	 * null means no match.
	 */
	public static Field findFieldOfType(Class<?> clazz, Class<?> type)
	{
		Field[] fields = clazz.getDeclaredFields();

		Field result = null;

		for (Field f : fields)
		{
			Class<?> fType = f.getType();

			if (type.isAssignableFrom(fType))
			{
				result = f;
				break;
			}
		}

		if (result != null)
		{
			result.setAccessible(true);
		}

		return result;
	}

	/**
	 * Parses the constants response. A missing resCode counts as 1, which returns null; 2 keeps
	 * the saved constants, stores geo data and returns them from ConstantsStore. Any other code
	 * builds a fresh map from the "result" array and persists the raw result text, geo location,
	 * client IP and city.
	 */
	static Map parseServerConstants(Context context, String serviceCode, String zone, String responseBody)
	{
		Map constants = null;

		if (TextUtils.isEmpty(responseBody))
			return constants;

		JSONObject constantsJson;
		try
		{
			constantsJson = new JSONObject(responseBody);
		}
		catch (JSONException e)
		{
			return constants;	
		}

		// optInt falls back to 1 when resCode is absent or not numeric, so such a body is handled
		// like a server error.
		int resCode = constantsJson.optInt("resCode", 1);

		if (2 == resCode)
		{
			CrashLog.logDebug("Service constants is equals. return saved data.");
			saveGeoData(context, constantsJson);

			return ConstantsStore.loadConstants(context, serviceCode, zone);
		}
		else if (1 == resCode)
		{
			CrashLog.logDebug("Service constants server error. return saved data.");
			return null;
		}

		constants = new HashMap();
		JSONArray resultJsonArray = constantsJson.optJSONArray("result");
		// Cuts the raw text after "result": up to the character before the last one. For
		// {"resCode":0,"result":[...]} this yields [...], which holds only when result is the last
		// member and the body ends with a closing brace.
		String resultObject = responseBody.substring(responseBody.indexOf("\"result\":") + 9, responseBody.length() - 1);

		// An absent or empty result array returns null before anything is saved.
		if (resultJsonArray == null || resultJsonArray.length() == 0)
		{
			return null;
		}

		for (int i = 0; i < resultJsonArray.length(); i++)
		{
			JSONObject jsonObj = resultJsonArray.optJSONObject(i);

			if (jsonObj == null)
				continue;

			String key = jsonObj.optString("key", "");

			// Entries with an empty or missing key are skipped; a missing value is stored as an
			// empty string.
			if (key.length() != 0)
			{
				String value = jsonObj.optString("value", "");
				constants.put(key, value);
			}
		}

		// The raw array text is saved rather than the built map, so what ConstantsStore keeps is
		// the server's own text.
		ConstantsStore.saveConstants(context, serviceCode, zone, resultObject);

		String geoLocationStr = constantsJson.optString("geoLocation", null);

		if (!TextUtils.isEmpty(geoLocationStr))
		{
			ConstantsStore.saveGeoLocation(context, geoLocationStr);
		}

		String clientIpStr = constantsJson.optString("clientIp", null);

		if (!TextUtils.isEmpty(clientIpStr))
		{
			ConstantsStore.saveClientIp(context, clientIpStr);
		}

		saveGeoData(context, constantsJson);

		return constants;
	}

	public static boolean writeJsonFile(File file, JSONObject obj)
	{
		String jsonStr = obj.toString();
		return writeStringToFile(file, jsonStr);
	}

	/**
	 * Returns an accessible method declared by type itself, not an inherited one. An explicit null
	 * parameters array matches the first method with that name regardless of signature. Calling
	 * with no varargs passes an empty array, which looks up the no-argument overload exactly.
	 */
	public static Method findMethod(Class<?> type, String methodName, Class<?>... parameters)
	{
		if (type == null || TextUtils.isEmpty(methodName))
			return null;

		if( parameters == null )
		{
			Method[] methods = type.getDeclaredMethods();

			Method method = null;
			for( Method m : methods )
			{
				if( m.getName().equals(methodName) )
				{
					method = m;
					method.setAccessible(true);
					return method;
				}
			}
			return null;
		}

		Method result = null;

		try
		{
			result = type.getDeclaredMethod(methodName, parameters);
		}
		catch (NoSuchMethodException e)
		{
		}

		if (result != null)
			result.setAccessible(true);


		return result;
	}

	/**
	 * Overwrites the file with content encoded as UTF-8 and returns true only if the write and
	 * flush complete; any exception yields false.
	 */
	public static boolean writeStringToFile(File file, String content)
	{
		boolean result = false;
		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(file);
			// The writer is flushed before the finally block closes only the underlying stream;
			// without the flush, buffered characters would be lost.
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			osw.write(content);
			osw.flush();
			result = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly(fos);
		}

		return result;
	}

	/**
	 * Builds a TLS context with default key and trust managers and wraps its factory in
	 * TlsSocketFactory, falling back to wrapping the current HttpsURLConnection default. It then
	 * installs the wrapper as the HttpsURLConnection default, swaps it into the Apache legacy
	 * singleton, and tries the OkHttp default field.
	 */
	private static void installTlsSocketFactories()
	{
		SSLContext sslContext = null;
		SSLSocketFactory sf = null;

		try
		{
			// Passing null key managers, trust managers and random to init selects the platform
			// defaults.
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			sf = sslContext.getSocketFactory();
		}
		catch (NoSuchAlgorithmException e)
		{
		}
		catch (KeyManagementException e)
		{
		}

		if (sf == null)
		{
			sf = new TlsSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
		}
		else
		{
			sf = new TlsSocketFactory(sf);
		}

		HttpsURLConnection.setDefaultSSLSocketFactory(sf);


		// The Apache singleton gets its own wrapper around the factory it already held, not the
		// one installed for HttpsURLConnection.
		SSLSocketFactory legacySSLFactory = getLegacySslSocketFactory();

		if (legacySSLFactory != null)
		{
			TlsSocketFactory socketFactory = new TlsSocketFactory(legacySSLFactory);

			if (socketFactory != null)
			{
				org.apache.http.conn.ssl.SSLSocketFactory legacy = org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
				try
				{
					// Writes into the same first SSLSocketFactory-typed field that
					// getLegacySslSocketFactory read.
					findFieldOfType(org.apache.http.conn.ssl.SSLSocketFactory.class, SSLSocketFactory.class).set(legacy, socketFactory);
				}
				catch( IllegalAccessException e )
				{
				}
			}
		}


		try
		{
			// Loading the OkHttp client by name keeps that library optional; if it is absent,
			// ClassNotFoundException is caught and the step is skipped.
			Class<?> okHttpClientClass = Class.forName("com.squareup.okhttp.OkHttpClient");
			if (okHttpClientClass != null)
			{
				Field defaultSslSocketFactoryField = okHttpClientClass.getDeclaredField("defaultSslSocketFactory");
				defaultSslSocketFactoryField.setAccessible(true);

				Object instance = okHttpClientClass.newInstance();
				defaultSslSocketFactoryField.set(instance, sf);
			}
		}
		catch (ClassNotFoundException e)
		{
		}
		catch (NoSuchFieldException e)
		{
		}
		catch (IllegalAccessException e)
		{
		}
		catch (InstantiationException e)
		{
		}

		// Runs even when the OkHttp step fails, because every exception that step declares is
		// caught above.
		NetworkPatches.apply();
	}

	public static boolean deleteFile(File file)
	{
		if (file == null || file.exists() == false)
		{
			return false;
		}

		return file.delete();
	}

	/**
	 * Returns available system memory in MB: availMem in bytes divided by 0x100000, so 1610612736
	 * bytes gives 1536. Returns -1 when the field does not exist on the running platform.
	 */
	public static long getFreeMemory(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mi);
		long result = -0x1;

		try
		{
			result = mi.availMem / 0x100000L;
		}
		catch (NoSuchFieldError e)
		{
		}

		return result;
	}

	/**
	 * Same as getFreeMemory but for totalMem, which not every platform level provides;
	 * NoSuchFieldError leaves the result at -1.
	 */
	public static long getTotalMemory(Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		manager.getMemoryInfo(mi);
		long result = -0x1;

		try
		{
			result = mi.totalMem / 0x100000L;
		}
		catch (NoSuchFieldError e)
		{
		}

		return result;
	}

	/**
	 * Copies an asset into the files directory under fileName, replacing an existing file. Returns
	 * false on any failure and closes both streams in every case.
	 */
	public static boolean copyAssetToFile(Context context, String assetName, String fileName)
	{
		boolean result = false;
		InputStream is = null;
		FileOutputStream os = null;

		try
		{
			int size = 0;
			byte[] buffer = new byte[1024];

			is = context.getAssets().open(assetName);
			File f = new File(context.getFilesDir(), fileName);

			// Parent directories are created only for a new file, since a nested fileName such as
			// "dir/x.so" needs them before FileOutputStream can open it.
			if (!f.exists())
			{
				f.getParentFile().mkdirs();
			}

			os = new FileOutputStream(f);

			while ((size = is.read(buffer)) >= 0)
			{
				os.write(buffer, 0, size);
			}

			result = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly(os, is);
		}

		return result;
	}

	/**
	 * Stores only the isoCity of the first geoIPs element, and only when it is non-empty; missing
	 * or malformed data is ignored.
	 */
	private static void saveGeoData(Context context, JSONObject json)
	{
		if (context == null || json == null)
			return;

		final String GEO_IPS = "geoIPs";

		JSONArray geoIPs = json.optJSONArray(GEO_IPS);
		if (geoIPs != null && geoIPs.length() > 0)
		{
			try
			{
				JSONObject obj = geoIPs.getJSONObject(0);
				String isoCity = obj.optString("isoCity");
				if (!TextUtils.isEmpty(isoCity))
				{
					ConstantsStore.saveCity(context, isoCity);
				}

			}
			catch (JSONException e)
			{
			}
		}
	}

	/**
	 * Returns null when the telephony call throws a RuntimeException, such as a SecurityException
	 * without phone-state permission, after logging a warning.
	 */
	public static String getDeviceId(Context context)
	{
		String result = null;

		try
		{
			TelephonyManager iTelManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			result = iTelManager.getDeviceId();
		}
		catch (RuntimeException e)
		{
			CrashLog.logWarnWithThrowable("Couldn't retrieve DeviceId for : " + context.getPackageName(), e);
		}

		return result;
	}

	/**
	 * Copies src to dst in 1 KB chunks, creating dst's parent directories when dst does not exist
	 * yet. Returns true only if the whole copy completes.
	 */
	public static boolean copyFile(File src, File dst)
	{
		boolean result = false;
		InputStream is = null;
		FileOutputStream os = null;

		try
		{
			int size = 0;
			byte[] buffer = new byte[1024];

			is = new FileInputStream(src);

			if (!dst.exists())
			{
				dst.getParentFile().mkdirs();
			}

			os = new FileOutputStream(dst);

			while ((size = is.read(buffer)) >= 0)
			{
				os.write(buffer, 0, size);
			}

			result = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			closeQuietly(os, is);
		}

		return result;
	}

	/**
	 * Checks a named permission for this package; returns false when no PackageManager is
	 * available or the check throws.
	 */
	public static boolean hasPermission(Context context, String name)
	{
		boolean result = false;
		int permission;
		PackageManager pm = context.getPackageManager();

		if (pm != null)
		{
			try
			{
				permission = pm.checkPermission(name, context.getPackageName());

				if( permission == PackageManager.PERMISSION_GRANTED )
				{
					result = true;
				}
			}
			catch( RuntimeException e )
			{

			}
		}

		return result;
	}

	/**
	 * Returns this package's info with no extra flags, or null when the package manager is missing
	 * or the lookup fails.
	 */
	public static PackageInfo getPackageInfo(Context context)
	{
		PackageInfo result = null;
		PackageManager pm = context.getPackageManager();

		if (pm != null)
		{
			try
			{
				result = pm.getPackageInfo(context.getPackageName(), 0);
			}
			catch (PackageManager.NameNotFoundException e)
			{
				CrashLog.logVerbose("Failed to find PackageInfo for current App : " + context.getPackageName());

			}
			catch (RuntimeException e)
			{
			}
		}

		return result;
	}

	/**
	 * Always writes STACK_TRACE first, so the key exists even when nothing else is added. NDK
	 * crashes get a dump of every live thread. Other types get the throwable's printed trace plus
	 * every live thread, but only when ex is non-null and has at least one frame.
	 */
	private static void fillStackTrace(Map p, CrashType crashType, Throwable ex)
	{
		p.put(ReportKey.STACK_TRACE.name(), "");

		if(crashType == CrashType.NDK)
		{
			StringBuilder sb = new StringBuilder();
			/////////////////////////////////// NDK Crash Log /////////////////////////////////////////
			Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();

			if (liveThreads != null)
			{
				int i = 1;

				for (Map.Entry<Thread, StackTraceElement[]> entry : liveThreads.entrySet())
				{
					Thread t = entry.getKey();

					sb.append("Thread " + i++ + ":\n");
					sb.append("Thread Name : " + t.getName() + " / Thread state : " + t.getState().name() + "\n");

					// Frames are read again from each thread rather than taken from the snapshot
					// map, so they reflect the moment of this call.
					StackTraceElement[] stackTrace = t.getStackTrace();

					for (StackTraceElement s : stackTrace)
					{
						sb.append( s.toString() + "\n");
					}

					sb.append("\n");
				}
			}

			p.put(ReportKey.STACK_TRACE.name(), sb.toString());
			return;
		}

		// A null throwable leaves STACK_TRACE as the empty string set above.
		if (ex == null)
		{
			return;
		}

		StackTraceElement[] stackTrace = ex.getStackTrace();

		// A throwable with no frames also leaves STACK_TRACE empty, even if it has a message.
		if (stackTrace.length == 0)
		{
			return;
		}

		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);

		// printStackTrace prints the cause chain after the top throwable. Live threads are then
		// appended, numbered from 1.
		ex.printStackTrace(printWriter);

		String value = stringWriter.toString();

		printWriter.close();


		/////////////////////////////////// JAVA Crash Log /////////////////////////////////////////
		StringBuilder sb = new StringBuilder();
		sb.append(value);

		// Each thread block reads "Thread N:", then the name and state, then one frame per line,
		// then a blank line.
		Map<Thread, StackTraceElement[]> liveThreads = Thread.getAllStackTraces();

		if (liveThreads != null)
		{
			sb.append("\n");

			int i = 1;
			for (Map.Entry<Thread, StackTraceElement[]> entry : liveThreads.entrySet())
			{
				Thread t = entry.getKey();

				sb.append("Thread " + i++ + ":\n");
				sb.append("Thread Name : " + t.getName() + " / Thread state : " + t.getState().name() + "\n");

				stackTrace = t.getStackTrace();

				for (StackTraceElement a : stackTrace)
				{
					sb.append( a.toString() + "\n");
				}

				sb.append("\n");
			}
		}

		p.put(ReportKey.STACK_TRACE.name(), sb.toString());
	}

	/**
	 * Names the file after the current time in milliseconds, for example
	 * "1234567890123.stacktrace"; two reports created within the same millisecond get the same
	 * name.
	 */
	public static String createCrashFileName()
	{
		Time now = new Time();
		now.setToNow();

		return now.toMillis(false) + ".stacktrace";
	}

	/**
	 * Builds GET parameters for the constants request, including a checksum that ConstantsStore
	 * computes for this service and zone, and hands the response to ConstantsResponseHandler with
	 * the callback.
	 */
	public static void requestConstants(Context context, String serviceCode, String version, String serviceName, String zone, ConstantsCallback cb)
	{
		CrashLog.logDebug("Request service constants");

		String checkSum = ConstantsStore.computeChecksum(context, serviceCode, zone);
		Map params = new HashMap();
		params.put("serviceCode", serviceCode);
		// The locale code sent is fixed and does not follow the device locale.
		params.put("localeCode", "ko_kr");
		params.put("version", version);
		params.put("zone", zone);

		if (!TextUtils.isEmpty(serviceName))
		{
			params.put("gameCode", serviceName);
		}

		params.put("checksum", checkSum);


		String url = "https://mobileapi.crash-service.example/v2/commonCs/getKey";
		// A non-empty "crash.constantsUrl" metadata value replaces the built-in endpoint.
		String urlSetting = com.cynovia.common.Log.getStringFromMetadata(context, "crash.constantsUrl");
		if (!TextUtils.isEmpty(urlSetting))
			url = urlSetting;

		CrashLog.logDebug(new StringBuffer()
			.append("params : ").append(params.toString())
			.append("\nMethod : GET")
			.append("\nurl : ").append(url)
			.toString());

		CrashLog.logDebug("Request gmc2 data.");

		ReportRequest request = new ReportRequest(url, "GET");
		request.execute(params, new ConstantsResponseHandler(context, serviceCode, zone, cb));
	}

	/**
	 * Lists report files accepted by CrashFileFilter, returning an empty array, never null, when
	 * the directory is missing or cannot be listed.
	 */
	public static String[] listCrashFiles(Context context, String serviceCode)
	{
		// The directory name is "nmscrash" with the service code appended directly, not a nested
		// service-code folder.
		final File crashDir = new File( context.getFilesDir(), "/nmscrash" + serviceCode);

		if (!crashDir.exists())
		{
			CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling.");
			return new String[0];
		}

		CrashLog.logDebug("Looking for files in " + crashDir.getAbsolutePath());
		final String[] result = crashDir.list(new CrashFileFilter());

		if( result == null )
			return new String[0];

		return result;
	}

	/**
	 * Returns total size in MB for external storage or the data partition, truncated to int, or -1
	 * when the needed StatFs method is missing.
	 */
	public static int getDiskTotalMb(boolean fromExternal)
	{
		int result = -1;

		try
		{
			StatFs stat = getStatFs(fromExternal);

			// Below API 18 the int getters are used; assigning them to long locals keeps the
			// product from overflowing int.
			if( android.os.Build.VERSION.SDK_INT < 18 )
			{
				long totalBlocks = stat.getBlockCount();
				long blockSize = stat.getBlockSize();
				// Example: 2621440 blocks of 4096 bytes are 10737418240 bytes, which divided by
				// 1048576 gives 10240 MB.
				result = (int)((blockSize * totalBlocks) / (1024 * 1024));
			}
			else
			{
				long totalBlocks = stat.getBlockCountLong();
				long blockSize = stat.getBlockSizeLong();
				result = (int)((blockSize * totalBlocks) / (1024 * 1024));
			}
		}
		catch (NoSuchMethodError e)
		{
		}

		return result;
	}

	/**
	 * Builds a JSON body from the stored report map, gzips it and posts it. Failures are reported
	 * through cb instead of thrown: 196610 when no report URL is set, and 196613 when building the
	 * body throws or an NDK report has no dump data.
	 */
	public static void sendCrashReport(Context context, Map reportData, SendResultCallback cb)
	{
		final String stackTrace = (String) reportData.get(ReportKey.STACK_TRACE.name());

		String url = null;
		url = AppEnvironmentHolder.INSTANCE.getReportUrl();
		if (TextUtils.isEmpty(url))
		{
			Result result = new Result(196610, null);
			cb.onSendResult(result, null, null);
			return;
		}

		CrashLog.logDebug("report to url = " + url);

		ReportRequest request = new ReportRequest(url , "POST");
		byte[] compressedJsonData;

		try
		{
			JSONObject reportBody = new JSONObject();

			String userKey = AppEnvironmentHolder.INSTANCE.getUserKey();
			String version = (String) reportData.get(ReportKey.APP_VERSION_NAME.name());
			String sdkver = CrashReporterImpl.getInstance().getVersion();
			// The crash type is read under the plain key "type" and defaults to the JAVA_UNCHECKED
			// code when absent.
			String crashType = (String) reportData.get("type");
			String cpuTypeName = getCpuType();

			if (crashType == null)
				crashType = CrashType.toCode(CrashType.JAVA_UNCHECKED);

			JSONObject userInfoJson = new JSONObject();

			String gameCd = CrashReporterImpl.getInstance().getGameCode();

			if (!TextUtils.isEmpty(gameCd))
			{
				reportBody.put("gameCd", gameCd);
			}

			reportBody.put("packageName", AppEnvironmentHolder.INSTANCE.getPackageName());
			reportBody.put("deviceOs", "android");
			reportBody.put("userKey", userKey);
			reportBody.put("version", version);
			reportBody.put("SDKVer", sdkver);
			reportBody.put("type", crashType);
			reportBody.put("cpuType", cpuTypeName); // e.g. "armeabi-v7a" or "arm64-v8a"

			String exceptionName;

			// An exception name is derived only for non-NDK reports with a non-empty trace;
			// otherwise "N/A" is sent.
			if (!TextUtils.isEmpty(stackTrace) && (crashType.equals(CrashType.toCode(CrashType.NDK)) == false))
			{
					int endPos = stackTrace.indexOf('\n');

					if (endPos != -1)
					{
						String firstLine = stackTrace.substring(0, endPos);

						// For a "java.lang.Error: FATAL EXCEPTION" wrapper, the name is taken from
						// the first "Caused by: " line, and endPos moves to that line's end so the
						// detail comes from the line after it.
						if (firstLine.startsWith("java.lang.Error: FATAL EXCEPTION"))
						{
							final String causeMarker = "Caused by: ";

							endPos = stackTrace.indexOf(causeMarker);

							if (endPos != -1)
							{
								endPos += causeMarker.length();
								String causeLine = stackTrace.substring(endPos);
								int lineEnd = causeLine.indexOf('\n');

								if (lineEnd != -1)
								{
									firstLine = causeLine.substring(0, lineEnd);
									endPos += lineEnd;
								}
								else
								{
									firstLine = "Unknown Exception";
								}
							}
						}
						else if (firstLine.startsWith("Native Crash Reason :"))
						{
							// Native crash text gets no detail line.
							endPos = -1;
						}

						// the line following the exception line is appended as detail
						String exceptionDetail = "";

						// Example: for "java.lang.NullPointerException: x\n\tat
						// a.B.c(B.java:1)\n", endPos is the first newline, the detail is "at
						// a.B.c(B.java:1)" after trimming, and the name becomes
						// "java.lang.NullPointerException: x:\nat a.B.c(B.java:1)". A detail line
						// with no following newline is dropped.
						if (endPos != -1)
						{
							int lineLength = stackTrace.substring(endPos + 1).indexOf('\n');

							if (lineLength != -1)
							{
								exceptionDetail = stackTrace.substring(endPos + 1, endPos + 1 + lineLength).trim();
							}
						}

						exceptionName = firstLine.trim();

						if (exceptionDetail.length() > 0)
						{
							exceptionName = exceptionName + ":\n" + exceptionDetail;
						}
					}
					else
					{
						exceptionName = "Unknown Exception";
					}

					// Names longer than 256 characters are cut to their first 255.
					if (exceptionName.length() > 256)
					{
						exceptionName = exceptionName.substring(0, 255);
					}
			}
			else
			{
				exceptionName = "N/A";
			}

			reportBody.put("exceptionName", exceptionName);
			reportBody.put("exceptionDetail", stackTrace);
			// Device and OS come from the report map, while geo location and city come from what
			// ConstantsStore saved from constants responses.
			userInfoJson.put("device", (String) reportData.get(ReportKey.PHONE_MODEL.name()));
			userInfoJson.put("os", (String) reportData.get(ReportKey.ANDROID_VERSION.name()));
			userInfoJson.put("geo", ConstantsStore.getGeoLocation(context));
			userInfoJson.put("city", ConstantsStore.getCity(context));
			reportBody.put("userInfo", userInfoJson);

			reportBody.put("product", (String) reportData.get(ReportKey.PRODUCT.name()));
			String carrier = (String) reportData.get(ReportKey.CARRIER.name());
			if (!TextUtils.isEmpty(carrier))
			{
				reportBody.put("carrier", carrier);
			}
			reportBody.put("locale", (String) reportData.get(ReportKey.LOCALE.name()));
			reportBody.put("memfree", (String) reportData.get(ReportKey.FREE_MEM_SIZE.name()));
			reportBody.put("memtotal", (String) reportData.get(ReportKey.TOTAL_MEM_SIZE.name()));
			reportBody.put("memFreeVm", (String) reportData.get(ReportKey.VM_FREE_MEM.name()));
			reportBody.put("memMaxVm", (String) reportData.get(ReportKey.VM_MAX_MEM.name()));
			reportBody.put("disktotal", (String) reportData.get(ReportKey.DISK_TOTAL.name()));
			reportBody.put("diskfree", (String) reportData.get(ReportKey.DISK_FREE.name()));
			reportBody.put("sdtotal", (String) reportData.get(ReportKey.SD_TOTAL.name()));
			reportBody.put("sdfree", (String) reportData.get(ReportKey.SD_FREE.name()));
			reportBody.put("battery", (String) reportData.get(ReportKey.BATTERY.name()));
			reportBody.put("orientation", (String) reportData.get(ReportKey.ORIENTATION.name()));

			String breadcrumbs = (String) reportData.get(ReportKey.BREADCRUMB.name());

			// Breadcrumbs must be JSON array text; anything else throws JSONException, and the
			// whole send fails with 196613.
			if (!TextUtils.isEmpty(breadcrumbs))
			{
				JSONArray breadcrumsJsonArr = new JSONArray(breadcrumbs);
				reportBody.put("breadcrumbs", breadcrumsJsonArr);
			}
			else
			{
				JSONArray breadcrumsJsonArr = new JSONArray();
				reportBody.put("breadcrumbs", breadcrumsJsonArr);
			}

			reportBody.put("pirated", (String) reportData.get(ReportKey.PIRATED.name()));
			reportBody.put("timeZone", (String) reportData.get(ReportKey.TIME_ZONE.name()));
			reportBody.put("crashDatetime", (String) reportData.get(ReportKey.CRASH_TIMESTAMP.name()));

			// SO_DATA is the JSONArray text written by fillCrashData; when it is absent an empty
			// array is sent.
			String soDataStr = (String) reportData.get(ReportKey.SO_DATA.name());
			if(!TextUtils.isEmpty(soDataStr))
			{
				JSONArray soDataArr = new JSONArray(soDataStr);
				reportBody.put("soFileInfo", soDataArr);
			}
			else
			{
				JSONArray soDataArr = new JSONArray();
				reportBody.put("soFileInfo", soDataArr);
			}
			String unityVersion = (String) reportData.get(ReportKey.UNITY_VERSION.name());
			if (!TextUtils.isEmpty(unityVersion))
			{
				reportBody.put("unityVersion", unityVersion);
			}
			else
			{
				reportBody.put("unityVersion", "");
			}

			// NDK reports must carry a dump file path under NDK_DUMPDATA; its contents are sent as
			// Base64.
			if (!TextUtils.isEmpty(crashType) && crashType.equals(CrashType.toCode(CrashType.NDK)))
			{
				String nativeDmp = (String) reportData.get(ReportKey.NDK_DUMPDATA.name());
				// readFileBase64 deletes the dump file whether or not reading succeeds.
				String ndkDump = readFileBase64(nativeDmp);

				// A missing, unreadable or empty dump aborts the send with 196613 through the
				// callback.
				if (TextUtils.isEmpty(ndkDump))
				{
					Result result = new Result(196613, null);
					cb.onSendResult(result, null, null);
					return;
				}
				else
				{
					reportBody.put("ndkDump", ndkDump);
				}
			}

			// A missing or empty tag is sent as "-1".
			String tag = (String) reportData.get(ReportKey.TAG.name());
			if (TextUtils.isEmpty(tag))
			{
				reportBody.put("tag", "-1");
			}
			else
			{
				reportBody.put("tag", tag);
			}

			// gzipCompress encodes the JSON text with the platform default charset before
			// compressing.
			compressedJsonData = gzipCompress(reportBody.toString());
		}
		catch (Exception e)
		{
			// Any exception while building the body, including a ClassCastException from a
			// non-string map value, ends here.
			Result result = new Result(196613, null);
			cb.onSendResult(result, null, null);
			return;
		}

		// Sending happens only after the body was fully built; the callback receives the outcome
		// of the request.
		request.send(compressedJsonData , cb, RequestType.TYPE_CRASH_REPORT);
	}

	/**
	 * Deletes the report file at files/nmscrash/serviceCode/fileName, the same path
	 * writeCrashReport and loadCrashReport use, and logs a warning if deletion fails.
	 */
	public static void deleteCrashReport(Context context, String serviceCode, String fileName)
	{
		String path = "/nmscrash/" + serviceCode + "/";
		File f = new File(context.getFilesDir(), path + fileName);

		if (f.delete() == false)
		{
			CrashLog.logWarn("Could not delete error report : " + fileName);
		}
	}

	/**
	 * Returns space available to the app in MB, truncated to int, or -1 when the needed StatFs
	 * method is missing. It follows the same API 18 split as getDiskTotalMb.
	 */
	public static int getDiskFreeMb(boolean fromExternal)
	{
		int result = -1;

		try
		{
			StatFs stat = getStatFs(fromExternal);

			if( android.os.Build.VERSION.SDK_INT < 18 )
			{
				long availableBlocks = stat.getAvailableBlocks();
				long blockSize = stat.getBlockSize();
				// Counts are widened to long before multiplying: 100000 blocks of 4096 bytes give
				// 409600000 bytes, which is 390 MB after truncation.
				result = (int) ((availableBlocks * blockSize) / (1024 * 1024));
			}
			else
			{
				long availableBlocks = stat.getAvailableBlocksLong();
				long blockSize = stat.getBlockSizeLong();
				result = (int) ((availableBlocks * blockSize) / (1024 * 1024));
			}
		}
		catch (NoSuchMethodError e)
		{
		}

		return result;
	}

	/**
	 * Writes each map entry as one escaped key=value line in UTF-8 to
	 * files/nmscrash/serviceCode/fileName, replacing any existing file. Open and write errors
	 * propagate as IOException.
	 */
	public static void writeCrashReport(Context context, Map report, String serviceCode, String fileName)
		throws IOException
	{
		CrashLog.logDebug("Writting crash report file " + fileName + ".");

		String path = "/nmscrash/" + serviceCode + "/";

		// The nmscrash/serviceCode directory must already exist; FileOutputStream does not create
		// it.
		File file = new File(context.getFilesDir(), path + fileName);
		final FileOutputStream fos = new FileOutputStream(file);
		try
		{
			final StringBuilder buffer = new StringBuilder(1024);

			final OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");

			// Keys and values must be Strings. A null or empty value writes "KEY=" with nothing
			// after it, which parseProperties reads back as an empty string.
			for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>)report.entrySet())
			{
				// Keys escape spaces too, since an unescaped space would end the key when the file
				// is parsed back.
				escapeProperty(buffer, entry.getKey().toString(), true);
				buffer.append('=');
				escapeProperty(buffer, entry.getValue(), false);
				buffer.append("\n");

				// The buffer is reused per entry and cleared after each write to avoid a new
				// builder per line.
				osw.write(buffer.toString());
				buffer.setLength(0);
			}

			// Flushing before the stream is closed in finally keeps the last buffered characters;
			// the writer itself is never closed.
			osw.flush();
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Returns one "NAME=value" line per public static field, prefixed with postFix and a dot when
	 * postFix is non-empty, for example "VERSION.RELEASE=<value>". A null value leaves nothing
	 * after "=", and unreadable fields show "N/A".
	 */
	private static String dumpStaticFields(Class<?> klass, String postFix)
	{
		final StringBuilder returnValue = new StringBuilder();

		for (Field field : klass.getFields())
		{
			// getFields also lists public instance fields, which field.get(null) cannot read.
			if (!java.lang.reflect.Modifier.isStatic(field.getModifiers()))
				continue;
			// An empty or null prefix writes bare field names, as fillCrashData does for Build
			// itself.
			if (postFix != null && postFix.length() > 0)
			{
				returnValue.append(postFix).append('.');
			}

			returnValue.append(field.getName()).append("=");

			try
			{
				Object value = field.get(null);

				if (value != null)
				{
					returnValue.append(value.toString());
				}
			}
			catch (IllegalArgumentException e)
			{
				returnValue.append("N/A");
			}
			catch (IllegalAccessException e)
			{
				returnValue.append("N/A");
			}

			returnValue.append("\n");
		}

		return returnValue.toString();
	}

	/**
	 * Returns the data partition's block size in bytes, defaulting to 4096 when the needed StatFs
	 * method is missing.
	 */
	public static int getBlockSize()
	{
		int result = 4096;

		try
		{
			StatFs stat = getStatFs(false);

			if( android.os.Build.VERSION.SDK_INT < 18 )
			{
				result = stat.getBlockSize();
			}
			else
			{
				result = (int)stat.getBlockSizeLong();
			}
		}
		catch (NoSuchMethodError e)
		{
		}

		return result;
	}

	/**
	 * External reads the root of primary external storage; otherwise the data directory is used.
	 */
	private static StatFs getStatFs(boolean fromExternal)
	{
		StatFs stat = null;

		if(fromExternal)
		{
			String path = Environment.getExternalStorageDirectory().getAbsolutePath();
			stat = new StatFs(path);
		}
		else
		{
			File path = Environment.getDataDirectory();
			stat = new StatFs(path.getPath());
		}

		return stat;
	}

	/**
	 * Lists system features one per line by calling getSystemAvailableFeatures through reflection.
	 * Any Throwable is logged and its message appended after whatever features were already
	 * listed.
	 */
	private static String getDeviceFeatures(Context application)
	{
		String deviceFeatures;
		if (Build.VERSION.SDK_INT < 5)
		{
			deviceFeatures = "Data available only with API Level >= 5";
		}
		else
		{
			StringBuilder availableFeatures = new StringBuilder();

			try
			{
				PackageManager pm = application.getPackageManager();
				Method getSystemAvailableFeatures = PackageManager.class.getMethod("getSystemAvailableFeatures");
				Object[] features = (Object[]) getSystemAvailableFeatures.invoke(pm);

				for (Object featureInfo : features)
				{
					// A feature with a null name is the OpenGL ES version entry, so its version
					// string is written instead.
					String name = (String) featureInfo.getClass().getField("name").get(featureInfo);

					if (name != null)
					{
						availableFeatures.append(name);
					}
					else
					{
						Method getGlEsVersion = featureInfo.getClass().getMethod("getGlEsVersion");
						String glEsVersion = (String) getGlEsVersion.invoke(featureInfo);

						availableFeatures.append("glEsVersion = ");
						availableFeatures.append(glEsVersion);
					}

					availableFeatures.append("\n");
				}
			}
			catch (Throwable e)
			{
				CrashLog.logWarnWithThrowable("Couldn't retrieve DeviceFeatures for " + application.getPackageName(), e);
				availableFeatures.append("Could not retrieve data: ").append(e.getMessage());
			}

			deviceFeatures = availableFeatures.toString();
		}

		return deviceFeatures;
	}

	public static Map loadCrashReport(Context context, String serviceCode, String fileName)
	{
		Map report = null;
		FileInputStream fis = null;

		try
		{
			String path = "/nmscrash/" + serviceCode + "/";

			File file = new File(context.getFilesDir(), path + fileName);
			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis, 8192);

			// The mark and reset around hasUnicodeMarker let the parser start again from byte 0.
			// The MAX_VALUE limit keeps reset valid however far the scan reads.
			bis.mark(Integer.MAX_VALUE);

			boolean unicodeMarker = hasUnicodeMarker(bis);

			bis.reset();

			// Without the marker, the file is decoded as UTF-8, the encoding writeCrashReport
			// uses; with it, the platform default charset is used.
			if (unicodeMarker == false)
			{
				report = parseProperties(new InputStreamReader(bis, "UTF-8"));
			}
			else
			{
				report = parseProperties(new InputStreamReader(bis));
			}
		}
		catch (IOException e)
		{
			report = null;
		}
		finally
		{
			closeQuietly(fis);
		}

		return report;
	}

	/**
	 * Three checks run in order, and the first hit returns true. The build tags are checked for
	 * "test-keys", a fixed list of su and Superuser paths is checked, and finally the first line
	 * of "which su" output is read. Any Throwable from running the command yields false, and the
	 * process is destroyed in every case.
	 */
	public static boolean isDeviceRooted()
	{
		String buildTags = android.os.Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys"))
		{
			return true;
		}

		String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };
		for ( String path : paths )
		{
			if (new File(path).exists())
				return true;
		}
		Process p = null;
		try
		{
			// Any output line from which counts as finding su; no output or a failing command
			// means not rooted.
			p = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			if (in.readLine() != null)
				return true;
			else
				return false;
		}
		catch (Throwable t)
		{
			return false;
		}
		finally {
			if (p != null)
				p.destroy();
		}
	}

	private static void escapeProperty(StringBuilder p_builder, String p_value, boolean p_escapeSpace)
	{
		if (p_builder == null || TextUtils.isEmpty(p_value))
		{
			return;
		}

		// Space joins the special set only for keys; in values only a leading space is escaped, by
		// the branch below.
		final String SPECIAL_SAVE_CHARS = "\\#!" + (p_escapeSpace ? " " : "") + "=:";
		int i = 0;

		// A leading space in a value is escaped so the parser, which skips whitespace after the
		// separator, keeps it.
		if (!p_escapeSpace && p_value.length() > 0 && p_value.charAt(0) == ' ')
		{
			p_builder.append("\\ ");
			i++;
		}

		for (; i < p_value.length(); i++)
		{
			char ch = p_value.charAt(i);

			switch (ch)
			{
				case '\t':
					p_builder.append("\\t");
					break;
				case '\n':
					p_builder.append("\\n");
					break;
				case '\r':
					p_builder.append("\\r");
					break;
				case '\f':
					p_builder.append("\\f");
					break;

				default:
					if (SPECIAL_SAVE_CHARS.indexOf(ch) >= 0)
					{
						p_builder.append('\\');
					}
					
					if (ch >= ' ' && ch <= '~')
					{
						p_builder.append(ch);
					}
					else
					{
						// Encode characters outside printable ASCII
						String hex = Integer.toHexString(ch);
						p_builder.append("\\u");
						for (int j = 0; j < 4 - hex.length(); j++)
						{
							p_builder.append("0");
						}
						p_builder.append(hex);
					}
					break;
			}
		}
	}

	/**
	 * Maps os.arch to an ABI name: anything containing "v7" gives "armeabi-v7a", anything
	 * containing "aarch64" gives "arm64-v8a", and every other value, such as x86, stays "armeabi".
	 */
	public static String getCpuType()
	{
		String cpuType = "armeabi";

		String property = System.getProperty("os.arch");

		if( property.contains("v7") )
		{
			cpuType += "-v7a";
		}
		else if(  property.contains("aarch64") ) // 64bit cpu
		{
			cpuType = "arm64-v8a";
		}

		return cpuType;
	}

	/**
	 * Compresses the string's default-charset bytes with gzip, returning null on IOException.
	 */
	public static byte[] gzipCompress(String input)
	{
		byte[] result = null;

		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream(input.length());

			GZIPOutputStream gzip = new GZIPOutputStream(bos);

			gzip.write(input.getBytes());
			// The gzip stream must be closed before toByteArray, because closing writes the final
			// deflate block and trailer; reading earlier would give a truncated archive.
			gzip.close();

			result = bos.toByteArray();

			bos.close();
		}
		catch (IOException e)
		{
			result = null;
		}

		return result;
	}

	/**
	 * Scans from the current position until end of stream, '#', a line feed or '=', and returns
	 * true only if byte 0x15 appears first. The caller resets the stream afterwards.
	 */
	private static boolean hasUnicodeMarker(BufferedInputStream is) throws IOException
	{
		boolean result = false;
		byte aByte = 0;

		for( ; ; )
		{
			aByte = (byte)is.read();

			// Because read() is cast to byte, a data byte 0xFF also equals -1 and ends the scan,
			// just like end of stream.
			if (aByte == -1 || aByte == '#' || aByte == 0xA || aByte == 0x3D)
			{
				break;
			}
			else if( aByte == 0x15 )
			{
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Hashes every .so file under rootDir, recursing into subdirectories, keyed by bare file name.
	 * Files with the same name in different directories share a key, so only one hash survives.
	 * Files whose hash cannot be computed are left out.
	 */
	public static Map collectSharedLibHashes(File rootDir)
	{
		List soFiles = listSharedLibs(rootDir);
		Map result = new HashMap();

		for( File f : (List<File>) soFiles )
		{
			String soLibHash = md5Hex(f);

			if (TextUtils.isEmpty(soLibHash) == false)
			{
				result.put(f.getName(), soLibHash);
			}
		}

		return result;
	}

	private synchronized static Map parseProperties(Reader r) throws IOException
		{
			int c;
			int nextChar;
			// The 40-character buffer holds one logical line and is grown by doubling as needed.
			char[] buf = new char[40];
			int offset = 0;
			int keyLength = -1;
			boolean firstChar = true;
			Map map = new HashMap();
			BufferedReader reader = new BufferedReader(r, 8192);
			// mode: 0 = none, 1 = after backslash, 2 = unicode escape, 3 = after escaped '\r',
			// 4 = key finished, 5 = skipping whitespace of a continued line
			int mode = 0;
			int unicode = 0;
			int count = 0;

			while (true)
			{
				c = reader.read();

				if (c == -1)
				{
					break;
				}

				// When the buffer is full, literal becomes a copy twice as large; each path
				// assigns it back to buf before reading the next character.
				char[] literal = buf;

				if (offset == buf.length)
				{
					literal = new char[buf.length * 2];
					System.arraycopy(buf, 0, literal, 0, offset);
				}

				nextChar = (char) c;

				if (mode == 2)
				{
					int digit = Character.digit((char) c, 16);
					if (digit >= 0)
					{
						unicode = (unicode << 4) + digit;
						count++;

						if (count < 4)
						{
							buf = literal;
							continue;
						}
					}
					else if (count <= 4)
					{
						// Any non-hex character before the fourth digit makes the escape invalid.
						throw new IllegalArgumentException("luni.09");
					}
					mode = 0;
					literal[offset++] = (char) unicode;

					// The fourth digit itself is consumed here. Only when it is a line terminator
					// does control fall through, which it cannot be since it was a hex digit.
					if (nextChar != '\n' && nextChar != '\u0085')
					{
						buf = literal;
						continue;
					}
				}
				
				if (mode != 1)
				{
				    switch (nextChar)
				    {
					case '\n':
						if (mode == 3)
						{
							mode = 5;
							buf = literal;
							continue;
						}
						// fall through
					case '\u0085':
					case '\r':
						// A line is stored if it has text, or if it is a bare separator: "=" alone
						// gives key "" and value "". Blank lines and comment lines store nothing.
						if (offset > 0 || offset == 0 && keyLength == 0)
						{
							if (keyLength == -1)
							{
								keyLength = offset;
							}
							String temp = new String(literal, 0, offset);
							// Text before keyLength is the key and the rest is the value; a line
							// with no separator stores all its text as the key with an empty
							// value.
							map.put(temp.substring(0, keyLength), temp.substring(keyLength));
						}
						keyLength = -1;
						firstChar = true;
						offset = 0;
						buf = literal;
						mode = 0;
						continue;

					case '!':
					case '#':
						// A comment is recognised only before any character of the logical line
						// was stored; later '#' and '!' are ordinary characters.
						if (firstChar)
						{
							while (true)
							{
								c = reader.read();
								if (c == -1)
								{
									break;
								}

								nextChar = (char) c;
								if (nextChar == '\r' || nextChar == '\n')
								{
									break;
								}

								if (nextChar == '\u0085')
								{
									break;
								}
							}
							buf = literal;
							continue;
						}
						break;
					case ':':
					case '=':
						// Only the first separator ends the key; later ':' or '=' characters stay
						// in the value, as in "a=b=c" giving key "a" and value "b=c".
						if (keyLength == -1)
						{ // if parsing the key
							mode = 0;
							keyLength = offset;
							buf = literal;
							continue;
						}
						break;
					case '\\':
						// A backslash after whitespace that ended the key starts the value here,
						// so the key length is fixed before the escape is processed.
						if (mode == 4)
						{
							keyLength = offset;
						}
						mode = 1;
						buf = literal;
						continue;
					}
					
					// Whitespace is skipped at line start, right after the separator, and at the
					// start of a continued line. Inside a key it ends the key, so "a b" and "a =
					// b" both give key "a" and value "b".
					if (Character.isWhitespace(nextChar))
					{
						if (mode == 3)
						{
							mode = 5;
						}
						if (offset == 0 || offset == keyLength || mode == 5)
						{
							buf = literal;
							continue;
						}
						if (keyLength == -1)
						{
							mode = 4;
							buf = literal;
							continue;
						}
					}
					// The first ordinary character after a continuation ends the skipping of
					// leading whitespace.
					if (mode == 5 || mode == 3)
					{
						mode = 0;
					}
				}
				else
				{
					// The character after a backslash: a line break makes a continuation, and '\r'
					// also absorbs a following '\n'. Letters b, f, n, r and t become control
					// characters, 'u' starts a unicode escape, and anything else, such as '=' or
					// ':', is kept literally.
					mode = 0;
					switch (nextChar)
					{
					case '\u0085':
					case '\n':
						mode = 5;
						buf = literal;
						continue;
					case '\r':
						mode = 3;
						buf = literal;
						continue;
					case 'b':
						nextChar = '\b';
						break;
					case 'f':
						nextChar = '\f';
						break;
					case 'n':
						nextChar = '\n';
						break;
					case 'r':
						nextChar = '\r';
						break;
					case 't':
						nextChar = '\t';
						break;
					case 'u':
						mode = 2;
						unicode = count = 0;
						buf = literal;
						continue;
					}
				}

				// A key ended by whitespace without an explicit separator starts its value at this
				// character.
				if (mode == 4)
				{
					mode = 0;
					keyLength = offset;
				}
				firstChar = false;
				literal[offset++] = (char) nextChar;
				buf = literal;
			}

			if (mode == 2 && count <= 4)
			{
				throw new IllegalArgumentException("luni.08");
			}

			// The last line may lack a line terminator, so any pending text is stored here the
			// same way.
			if (keyLength == -1 && offset > 0)
			{
				keyLength = offset;
			}
			if (keyLength >= 0)
			{
				String temp = new String(buf, 0, offset);
				String key = temp.substring(0, keyLength);
				String value = temp.substring(keyLength);
				// A backslash as the very last character adds a NUL character to the final value.
				if (mode == 1)
				{
					value += "\0";
				}
				map.put(key, value);
			}

			return map;
		}

	/**
	 * Returns every file ending in ".so" under rootDir, walking subdirectories depth-first and
	 * adding their results in place.
	 */
	private static List listSharedLibs(File rootDir)
	{
		List result = new ArrayList();
		File[] files = rootDir.listFiles();


		for( File f : files )
		{
			if( f.isDirectory() )
			{
				result.addAll(listSharedLibs(f));
			}
			else
			{
				if( f.getName().endsWith(".so") )
				{
					result.add(f);
				}
			}
		}

		return result;
	}

	/**
	 * Returns the file's MD5 as 32 lowercase hex digits, or null when MD5 is unavailable, the file
	 * cannot be opened, or reading fails.
	 */
	public static String md5Hex(File f)
	{
		MessageDigest md = null;
		FileInputStream fis = null;
		String result = null;

		try
		{
			md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			return result;
		}

		try
		{
			fis = new FileInputStream(f);
		}
		catch (FileNotFoundException e)
		{
			return result;
		}

		byte[] buffer = new byte[8192];
		int read = 0;

		try
		{
			// The loop stops when read returns -1 at end of file.
			while ((read = fis.read(buffer)) > 0)
			{
				md.update(buffer, 0, read);
			}

			byte[] digest = md.digest();
			// Signum 1 makes the digest a non-negative number, so a high first byte does not
			// produce a minus sign.
			BigInteger bi = new BigInteger(1, digest);
			// BigInteger drops leading zeros, so a digest starting with 0x0f gives 31 digits;
			// "%32s" left-pads with a space, which is then turned into '0'.
			result = String.format("%32s", bi.toString(16)).replace(' ', '0');
		}
		catch (IOException e)
		{
			result = null;
		}
		finally
		{
			closeQuietly(fis);
		}

		return result;
	}

	/**
	 * Returns the file's bytes as Base64, or an empty string when the file is missing or reading
	 * fails. The file is deleted afterwards in every case where it existed.
	 */
	private static String readFileBase64(String filePath)
	{
		DataInputStream in = null;

		File f = new File(filePath);

		if (f.exists() == false)
		{
			return "";
		}

		String fileBase64Str = "";
		try
		{
			in = new DataInputStream(new FileInputStream(f));
			// The buffer is sized from available() and filled with a single readFully.
			byte[] buf = new byte[in.available()];

			in.readFully(buf);

			// Base64.DEFAULT wraps the output into lines; sendCrashReport passes that text
			// unchanged.
			fileBase64Str = Base64.encodeToString(buf, Base64.DEFAULT);
		}
		catch (IOException e)
		{
		}
		finally
		{
			closeQuietly(in);
			// Deletion runs in finally, so a dump that fails to read is still removed.
			f.delete();
		}

		return fileBase64Str;
	}

	public static void uploadConsoleLog(String logServer, File logFile)
	{
		// A null file sends nothing, and a read error returns before any request is built.
		if (logFile != null)
		{
			byte[] gzipData = null;
			BufferedReader reader = null;
			try
			{
				StringBuilder logBuffer = new StringBuilder();

				reader = new BufferedReader(new FileReader(logFile));
				String line = null;

				while ((line = reader.readLine()) != null)
				{
					// readLine strips each line ending and the loop adds '\n', so CRLF logs are
					// sent with LF endings only.
					logBuffer.append(line).append("\n");
				}

				gzipData = CrashReportUtils.gzipCompress(logBuffer.toString());
			}
			catch (IOException e)
			{
				return;
			}
			finally
			{
				closeQuietly(reader);
			}

			String consoleKey = AppEnvironmentHolder.INSTANCE.getConsoleKey();

			String userKey = AppEnvironmentHolder.INSTANCE.getUserKey();

			// The URL path is logServer/consoleKey/android/userKey, built from the console and
			// user keys held by AppEnvironmentHolder.
			String url = logServer + "/" + consoleKey + "/" + "android" + "/" + userKey;

			ReportRequest request = new ReportRequest(url, "POST");

			// The log file is handed to ConsoleLogCallback together with the request's outcome.
			request.send(gzipData, new ConsoleLogCallback(logFile), RequestType.TYPE_CONSOLE_LOG);
		}
	}
}
