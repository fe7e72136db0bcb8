/*
 * Exposes static bridge calls that a Unity game invokes on Android: device and network queries,
 * identifiers, dialogs, toasts, clipboard, notifications, deep links and one-shot location.
 * Results come back either as return values or later through UnityPlayer.UnitySendMessage to the
 * object named by getCallbackName. UI work is wrapped in a Runnable and posted to the handler from
 * Common.getHandler(), so it runs after the call returns rather than on the caller's thread. Most
 * calls read UnityPlayer.currentActivity, so the Unity activity must exist first. Static fields
 * hold the loading overlay, the packet key, the launch-intent flag, the start timestamp and the
 * active location request.
 */
package com.cynovia.unityplugins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient.Info;
import com.zalvovan.mherosgb.SRNativeActivity;
import com.cynovia.common.Common;
import com.cynovia.common.Common.RequestPermissionResult;
import com.cynovia.common.Devices;
import com.cynovia.common.Log;
import com.cynovia.location.SimpleLocation;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityPluginCommon {
    /**
     * Request code passed to Common.requestPermission and matched in onRequestPermissionsResult to
     * recognise the location reply.
     */
    private static final int REQUEST_LOCATION = 1234;
    private final static int WRIET_EXTERNAL_STORAGE = 1233;
    /**
     * Full-screen overlay holding the spinner; it is non-null exactly while the overlay is
     * attached, which makes repeated show or hide calls do nothing extra.
     */
    private static RelativeLayout loadingLayout_ = null;
    /**
     * Bytes stored by setPacketKey; null until the first set, and getPacketKey returns "" while it
     * is null.
     */
    private static byte[] packetKey_ = null;
    /**
     * True until the first onResume has passed the launch intent to onHandleOpenUrl; later intents
     * come through onNewIntent, so the launch intent is not processed again on every resume.
     */
    private static boolean handledLaunchIntent = true;

    static {
        // Runs once at class load: stamps startTime as the zero point for
        // GetRealtimeSinceStartupTick and registers this class with Common as an activity handler.
        Log.Print("Created common plugin.");
        startTime = System.nanoTime();
        Common.addActivityHandler(UnityPluginCommon.class);
    }

    /**
     * Name of the Unity GameObject that receives every UnitySendMessage from this class; the scene
     * object must carry exactly this name or the callbacks reach nothing.
     */
    public static String getCallbackName() {
        return "Plugin Callback Object";
    }

    public static void create() {
    }

    /**
     * Intents delivered while the activity is already running take the same deep-link path as the
     * launch intent.
     */
    public static void onNewIntent(Intent intent) {
        Log.Print("onNewIntent");
        onHandleOpenUrl(intent);
    }

    public static void onResume() {
        // Handle the launch intent only on the first resume.
        if (handledLaunchIntent) {
            Intent intent = UnityPlayer.currentActivity.getIntent();
            onHandleOpenUrl(intent);
            handledLaunchIntent = false;
        }
    }

    /**
     * Two independent outputs: a "deeplink" extra triggers OnPushClicked whatever the action, and
     * a VIEW intent whose URI host matches and carries an r query parameter triggers
     * OnHandleOpenUrl with a JSON payload. One intent can produce both. Each failed check logs and
     * returns; any exception is logged and not rethrown.
     */
    public static void onHandleOpenUrl(Intent intent) {
        try {
            // Check intent
            if (intent == null) {
                Log.Print("intent null!");
                return;
            }

            // Debug
            Log.Print("intent : " + intent.toString());

            String deeplink = null;

            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // Sent before the action checks, so an intent with this extra but no VIEW action
                // still reports the push.
                if (bundle.containsKey("deeplink")) {
                    deeplink = bundle.getString("deeplink");

                    UnityPlayer.UnitySendMessage(getCallbackName(), "OnPushClicked", deeplink);
                }
            }


            // Check action
            String action = intent.getAction();
            if (action == null) {
                Log.Print("action null!");
                return;
            }

            Log.Print("action : " + action);

            if (!Intent.ACTION_VIEW.equals(action)) {
                Log.Print("action not equal! " + Intent.ACTION_VIEW + "," + action);
                return;
            }

            // Check uri
            Uri uri = intent.getData();
            if (uri == null) {
                Log.Print("uri null!");
                return;
            }
            Log.Print("uri : " + uri.toString());

            // Check host
            String host = uri.getHost();
            if (host == null) {
                Log.Print("host null!");
                return;
            }

            Log.Print("host : " + host);

            // Only URIs addressed to this exact host are accepted; any other host is ignored after
            // logging.
            if (!host.equals("com.zalvovan.mherosgb")) {
                Log.Print("host not equal!");
                return;
            }

            // Get description
            JSONObject jsonObj = new JSONObject();
            // Example: a URI with query ?r=login&d=42 yields {"r":"login","d":"42"}; without r
            // nothing is sent, and without d the d key is simply omitted.
            String re = uri.getQueryParameter("r");
            String de = uri.getQueryParameter("d");

            if (re == null) {
                Log.Print("req null!");
                return;
            }
            Log.Print("req : " + re);

            jsonObj.put("r", re);
            if (null != de) {
                jsonObj.put("d", de);
            }

            UnityPlayer.UnitySendMessage(getCallbackName(), "OnHandleOpenUrl", jsonObj.toString());
        } catch (Exception e) {
            Log.PrintError("onHandleOpenUrl: exception=" + e.toString());
        }
    }

    /**
     * Runs startActivity from the posted task; the URL is parsed as given, with no check of its
     * scheme or form here.
     */
    public static void openWeb(final String url) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                UnityPlayer.currentActivity.startActivity(browse);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Posts a task that calls openWeb, which posts again, so the browser opens two handler turns
     * later; title and button do not change the result.
     */
    public static void openWebWithTitle(final String url, String title, String button) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                openWeb(url);
            }
        };
        mainHandler.post(myRunnable);
    }

    public static void copyToClipboard(final String str) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                // gingerbread
                String text = str;
                // API levels below 11 only offer the older text ClipboardManager; from 11 on, the
                // content ClipboardManager stores a plain-text ClipData labelled "label".
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);
                }
                // honeycomb and newer
                else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", text);
                    clipboard.setPrimaryClip(clip);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * The flag lives on the activity window, so it stays in effect until a call with false clears
     * it or the window goes away.
     */
    public static void keepScreenOn(final boolean e) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (e) {
                    UnityPlayer.currentActivity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    UnityPlayer.currentActivity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Blocking Play services lookup; any exception, including the one the library throws when
     * called on the main thread, is swallowed and "" is returned.
     */
    public static String getAdvertisingId() {
        String id = "";
        try {
            Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
            id = adInfo.getId();
        } catch (Exception e) {
        }
        return id;
    }

    /**
     * Any exception from the settings lookup leaves the result as "".
     */
    public static String getAndroidId() {
        String ad = "";
        try {
            ad = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return ad;
    }

    /**
     * Separate lookup from getAdvertisingId, so asking for both queries the service twice; on
     * failure it reports false.
     */
    public static boolean isLimitAdTrackingEnable() {
        boolean limited = false;
        try {
            Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(UnityPlayer.currentActivity.getApplicationContext());
            limited = adInfo.isLimitAdTrackingEnabled();
        } catch (Exception e) {
        }
        return limited;
    }

    /**
     * labelRes is nonzero only when the manifest label is a string resource; a literal label gives
     * 0, and getString then throws Resources.NotFoundException to the caller.
     */
    public static String getProductName() {

        int stringId = UnityPlayer.currentActivity.getApplicationInfo().labelRes;
        return UnityPlayer.currentActivity.getString(stringId);
    }

    public static String getBundleVersion() {
        return Common.getBundleVersion(UnityPlayer.currentActivity);
    }

    public static String getTelecomOperatorName() {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
    }

    /**
     * Prefers the external app directory; TextUtils.isEmpty treats both "" (no external storage)
     * and null (mkdir failed) as missing and falls back to the internal files directory.
     */
    public static String getCachePath() {
        String path = "";
        path = getExternalFilesDir();
        if (TextUtils.isEmpty(path)) {
            path = getInternalFilesDir();
        }
        return path;
    }

    /**
     * No active network gives "", any type name other than "mobile" gives "WIFI", and mobile
     * subtypes map to "2G" for the five listed, "LTE" for LTE, and "3G" for every other subtype,
     * unknown ones included.
     */
    public static String getNetworkType() {
        String networkType = "";

        ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null)
            return networkType;
        if (ni.getTypeName().equalsIgnoreCase("mobile")) {
            int type = ni.getSubtype();
            switch (type) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkType = "LTE";
                    break;
                default:
                    networkType = "3G";
                    break;
            }
        } else {
            networkType = "WIFI";
        }

        return networkType;
    }

    /**
     * WifiManager is taken from the application context rather than the activity.
     */
    public static String getMacAddress() {
        String macAddress = "";

        WifiManager wm = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();

        macAddress = wi.getMacAddress();

        return macAddress;
    }

    /**
     * Reads cpu0's maximum frequency from sysfs, where it is in kHz. Example: "1800000" is at
     * least 1000000, so the float division gives "1.8GHz"; "800000" gives 800000/1000 = "800MHz"
     * by integer division. Empty output returns "". Only IOException is caught; a non-numeric line
     * makes parseInt throw NumberFormatException to the caller.
     */
    public static String getProcessPrequency() {
        String cmd = "cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
        String hz = "";
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader mBufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String text = mBufferedReader.readLine();

            if (!TextUtils.isEmpty(text)) {
                int preq = Integer.parseInt(text);

                if (preq >= 1000000)
                    hz = (float) preq / 1000000 + "GHz";
                else
                    hz = preq / 1000 + "MHz";
            }
            mBufferedReader.close();
            process.destroy();
        } catch (IOException ioe) {

            ioe.printStackTrace();
        }
        return hz;
    }

    /**
     * Show builds the overlay once, a RelativeLayout over the whole content with a large
     * ProgressBar centred in it; hide detaches it from its parent and clears the field, so the
     * next show builds a fresh one.
     */
    public static void showActivityIndicator(final boolean bShow) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (bShow) {
                    if (loadingLayout_ == null) {
                        loadingLayout_ = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);

                        // FILL_PARENT on both axes makes the overlay cover the entire content
                        // area.
                        UnityPlayer.currentActivity.addContentView(loadingLayout_, new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));

                        ProgressBar spinner = new ProgressBar(UnityPlayer.currentActivity.getApplicationContext(), null, android.R.attr.progressBarStyleLarge);
                        loadingLayout_.addView(spinner, params);
                    }
                } else {
                    if (loadingLayout_ != null) {
                        ViewManager parent = (ViewManager) loadingLayout_.getParent();
                        parent.removeView(loadingLayout_);
                        loadingLayout_ = null;
                    }
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * text is split on "&" into message, positive label and negative label, e.g. "Quit the
     * game?&Yes&No". Fewer than three parts shows nothing; parts past the third are ignored, and a
     * message that itself contains "&" shifts the labels.
     */
    public static void showExit(final String text) {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                String ss[] = text.split("&");
                if (ss.length >= 3) {
                    String msg = ss[0];
                    AlertDialog.Builder builder;
                    // Theme by API level: Material light alert from 21, Holo light from 11, the
                    // default below that.
                    if (Build.VERSION.SDK_INT >= 21) {
                        builder = new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                    } else if (Build.VERSION.SDK_INT >= 11) {
                        builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_LIGHT);
                    } else {
                        builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                    }
                    builder.setMessage(msg);
                    builder.setCancelable(true);
                    builder.setPositiveButton(ss[1],
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The positive button finishes the activity; the negative one
                                    // only dismisses the dialog.
                                    UnityPlayer.currentActivity.finish();
                                    dialog.cancel();
                                }
                            });

                    builder.setNegativeButton(ss[2],
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Not cancelable, so back presses and outside taps do nothing; only the OK button closes it.
     */
    public static void showAlert(final String text) {
        Handler mainHandler = Common.getHandler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                String msg = text;
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= 21) {
                    builder = new AlertDialog.Builder(UnityPlayer.currentActivity, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else if (Build.VERSION.SDK_INT >= 11) {
                    builder = new AlertDialog.Builder(UnityPlayer.currentActivity, AlertDialog.THEME_HOLO_LIGHT);
                } else {
                    builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
                }
                builder.setMessage(msg);
                builder.setCancelable(false);
                builder.setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Hashes the Android ID into both halves of a UUID; the int hashCode is sign-extended to long,
     * so hash 0x12345678 gives 00000000-1234-5678-0000-000012345678, and a negative hash fills the
     * high digits with f. String concatenation turns a null ID into the text "null", which is then
     * hashed.
     */
    public static String getUUID() {
        String m_szDevIDShort = "" +
                Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

        String uniqueID = "";

        // Use the Android ID as the main UUID source; fall back to a stored random UUID.
        if (!("9774d56d682e549c".equals(m_szDevIDShort)) && !m_szDevIDShort.isEmpty()) {
            // use toString() --> output example: ce8c31c0-a0f9-32ca-be78-a80d1e36a375
            UUID deviceUuid = new UUID(m_szDevIDShort.hashCode(), m_szDevIDShort.hashCode());
            uniqueID = deviceUuid.toString();
        } else {
            // the method1 if failed, try the method2
            final SharedPreferences settings = UnityPlayer.currentActivity.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE);

            // An empty ID or the one excluded value falls back to a random UUID saved in
            // devicePrefs under device_id, so it stays the same across calls until the app data is
            // cleared.
            uniqueID = settings.getString("device_id", null);

            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();

                final SharedPreferences.Editor editor = settings.edit();
                editor.putString("device_id", uniqueID);
                editor.commit();
            }
        }

        return uniqueID;
    }

    /**
     * Returns the saved ID when version is at least 1 and an ID exists; otherwise builds
     * "md5(seed1)-md5(seed2)", two 32-character hex strings joined by a dash, saves it with
     * version 1 and returns it.
     */
    public static String getUUID2() {
        final String PREF_FILE = "ff_openudid";
        final String PREF_DEVICE_ID = "device_id";
        final String PREF_DEVICE_ID_VERSION = "version";
        final int PREF_DEVICE_ID_CURRENT_VERSION = 1;

        final SharedPreferences prefs = UnityPlayer.currentActivity.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        int nVersion = prefs.getInt(PREF_DEVICE_ID_VERSION, 0);
        String szSavedUUID = prefs.getString(PREF_DEVICE_ID, null);
        if (nVersion >= PREF_DEVICE_ID_CURRENT_VERSION && szSavedUUID != null)
            return szSavedUUID;

        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_DEVICE_ID_VERSION, PREF_DEVICE_ID_CURRENT_VERSION);

        //////////////////// Creating Seeds ////////////////////

        boolean validIMEI = false;
        String imeistring = null;

        // imeistring and imsistring are always "0" here, so seed1 is "0,0," followed by the
        // Android ID and the device name.
        if (!validIMEI) {
            imeistring = "0";
        }

        boolean validIMSI = false;
        String imsistring = null;

        if (!validIMSI) {
            imsistring = "0";
        }

        String serialnum_1 = null;
        try {
            // Reads the ro.serialno property through reflection on
            // android.os.SystemProperties.get(key, default), with "Unknown" when unset; any
            // reflection failure leaves null, which becomes "0".
            Class<?> myclass = Class.forName("android.os.SystemProperties");
            Method method1 = myclass.getMethod("get", new Class[]{
                    String.class, String.class});
            Object returnobject = method1.invoke(myclass, new Object[]{
                    new String("ro.serialno"), new String("Unknown")});
            serialnum_1 = (String) returnobject;
        } catch (Exception e) {
        }

        if (serialnum_1 == null) {
            serialnum_1 = "0";
        }

        String serialnum_2 = null;
        try {
            Class<?> myclass = Class.forName("android.os.SystemProperties");

            Method[] methods = myclass.getMethods();
            Object[] objparam = {new String("ro.serialno"), new String("Unknown")};

            // This second read invokes the public method found at index 2 of getMethods() with the
            // same two arguments; any failure, including a non-String result, leaves null and so
            // "0".
            Object returnobject = methods[2].invoke(myclass, objparam);
            serialnum_2 = (String) returnobject;
        } catch (Exception e) {
        }

        if (serialnum_2 == null) {
            serialnum_2 = "0";
        }

        String androidId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // A missing ID and the one excluded value both map to "0".
        if (androidId == null) {
            androidId = "0"; // in case they don't have one
        } else if ("9774d56d682e549c".equals(androidId)) {
            androidId = "0";
        }

        String seed1 = imeistring + "," + imsistring + "," + androidId;
        String seed2 = serialnum_1 + "," + serialnum_2 + "," + androidId;

        // With both serials and the Android ID all "0", seed2 becomes a random UUID; the saved
        // result is then what keeps the ID stable across calls.
        if ("0,0,0".equals(seed2)) {
            seed2 = UUID.randomUUID().toString();
        }

        //////////////////// Adding Device Information ////////////////////

        String deviceInfo = Devices.getDeviceName();
        // The device name from Devices.getDeviceName() is appended to both seeds before hashing.
        seed1 = seed1 + deviceInfo;
        seed2 = seed2 + deviceInfo;

        //////////////////// Creating Hash ////////////////////

        String szUUID = md5(seed1) + "-" + md5(seed2);

        // Save UUID.
        editor.putString(PREF_DEVICE_ID, szUUID);
        editor.commit();
        return szUUID;
    }

    /**
     * Hex-encodes the MD5 of s's bytes in the platform default charset; each byte is masked with
     * 0xFF to drop sign extension and left-padded, e.g. 0x0a becomes "0a", so the 16-byte digest
     * always yields 32 lowercase hex characters. Returns "" only when MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Tries the SIM country, then the network country, then the default locale's country;
     * telephony codes are lowercase ISO codes while Locale country codes are usually uppercase, so
     * callers may see either case.
     */
    public static String getCountry() {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);

        String country = tm.getSimCountryIso();
        if (country.isEmpty())
            country = tm.getNetworkCountryIso();
        if (country.isEmpty())
            country = Locale.getDefault().getCountry();
        return country;
    }

    /**
     * Returns the full locale string, such as "en_US", not only the language code.
     */
    public static String getLanguage() {
        return Locale.getDefault().toString();
    }

    /**
     * Three outcomes: "" when no external storage is available, the absolute path when the
     * directory exists or mkdir creates it, and null when mkdir fails.
     */
    @SuppressLint("NewApi")
    public static String getExternalFilesDir() {
        File file = UnityPlayer.currentActivity.getExternalFilesDir(null);
        if (file == null)
            return "";

        if (file.exists())
            return file.getAbsolutePath();
        if (file.mkdir())
            return file.getAbsolutePath();
        else
            return null;
    }

    public static String getInternalFilesDir() {
        File file = UnityPlayer.currentActivity.getFilesDir();
        if (file == null)
            return "";
        else
            return file.getAbsolutePath();
    }

    /**
     * The content intent is a launcher-style MAIN intent for SRNativeActivity, so tapping the
     * notification opens the app as from the home screen; the notification auto-cancels on tap.
     */
    @SuppressLint("NewApi")
    public static void localNotification(String title, String msg) {
        Log.Print("call localNotification");

        Activity activity = UnityPlayer.currentActivity;
        int appIcon = Common.getDrawableResId(activity, "app_icon");

        NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent NotificationIntent = new Intent(Intent.ACTION_MAIN);
        NotificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        NotificationIntent.setComponent(new ComponentName(activity.getApplicationContext(), SRNativeActivity.class));
        // noti serves as both the PendingIntent request code and its flags, both 0.
        int noti = 0;
        PendingIntent intent = PendingIntent.getActivity(activity.getApplicationContext(), noti, NotificationIntent, noti);
        // The vibrate pattern starts with a delay: wait 1000 ms, vibrate 300 ms, wait 1000 ms; the
        // ARGB light blinks 1000 ms on and 300 ms off.
        Notification notification = new Notification.Builder(
                activity.getApplicationContext())
                .setContentTitle(title)
                .setContentText(msg)
                .setSmallIcon(appIcon)
                .setContentIntent(intent)
                .setTicker(msg)
                .setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(new long[]{1000, 300, 1000})
                .setLights(0xff0000ff, 1000, 300)
                .build();
        // Fixed notification id 1, so each call replaces the previous notification instead of
        // stacking a new one.
        mNotificationManager.notify(1, notification);
    }

    /**
     * Looks up the string resource named app_id at runtime; if it is absent, getIdentifier returns
     * 0 and getString throws Resources.NotFoundException.
     */
    public static String getAppId() {
        Activity activity = UnityPlayer.currentActivity;
        Resources resources = activity.getResources();
        int id = resources.getIdentifier("app_id", "string", activity.getPackageName());
        return resources.getString(id);
    }

    /**
     * duration is passed straight to Toast.makeText, which expects Toast.LENGTH_SHORT (0) or
     * Toast.LENGTH_LONG (1).
     */
    public static void showToast(final String msg, final int duration) {
        Handler mainHandler = Common.getHandler();
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Activity activity = UnityPlayer.currentActivity;
                Toast.makeText(activity.getApplicationContext(), msg, duration).show();
            }
        };
        mainHandler.post(myRunnable);
    }

    public static int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * A null Android ID becomes the text "null" through the string concatenation.
     */
    public static String getDeviceID() {
        return "" + Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads GL_MAX_TEXTURE_SIZE through the EGL context current on the calling thread, so it must
     * run on a thread that has a current GL context, such as the render thread; the value is the
     * largest texture side in texels.
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLContext ctx = egl.eglGetCurrentContext();
        GL10 gl = (GL10) ctx.getGL();
        IntBuffer val = IntBuffer.allocate(1);
        gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, val);
        return val.get();
    }

    public static String getAesKey() {
        return "AES_KEY_PLACEHOLDER";
    }

    /**
     * Decodes the stored bytes as UTF-8; a decoding exception is swallowed and gives "".
     */
    public static String getPacketKey() {
        String ret = "";

        if (packetKey_ == null)
            return ret;

        try {
            ret = new String(packetKey_, "UTF-8");
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * Encodes with the platform default charset and reuses the existing buffer when the new key
     * has the same byte length, otherwise reallocates; key must not be null.
     */
    public static void setPacketKey(String key) {
        byte[] keyArray = key.getBytes();
        if (packetKey_ == null ||
                !(keyArray.length == packetKey_.length))
            packetKey_ = new byte[keyArray.length];
        System.arraycopy(keyArray, 0, packetKey_, 0, keyArray.length);
    }

    /**
     * Maps appType 0 to 5 to one package name each, with type 0 accepting either of two names; any
     * other value returns false.
     */
    public static boolean isAppInstalled(int appType) {
        boolean result = false;
        switch (appType) {
            case 0:
                //WhatsApp
                //------------------------
                result = appInstalledOrNot("net.whatsapp.WhatsApp") || appInstalledOrNot("com.whatsapp");
                break;
            case 1:
                //Twitter
                //------------------------
                result = appInstalledOrNot("com.twitter.android");
                break;
            case 2:
                //WeChat
                //------------------------
                result = appInstalledOrNot("com.tencent.mm");
                break;
            case 3:
                //Line
                //------------------------
                result = appInstalledOrNot("jp.naver.line.android");
                break;
            case 4:
                //Kakaotalk
                //------------------------
                result = appInstalledOrNot("com.kakao.talk");
                break;
            case 5:
                //Kakaostory
                //------------------------
                result = appInstalledOrNot("com.kakao.story");
                break;
        }
        return result;
    }

    /**
     * getPackageInfo throws when the package is not installed or not visible to this app; any
     * exception counts as not installed.
     */
    private static boolean appInstalledOrNot(String uri) {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (Exception e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Assigned in the static block above; it has no initializer here, and since static
     * initializers run in textual order, adding one would reset the value after that block runs.
     */
    public static long startTime;

    /**
     * Milliseconds since this class was loaded, using monotonic nanoTime; e.g. 2,500,000,000 ns
     * elapsed returns 2500.
     */
    public static long GetRealtimeSinceStartupTick() {
        long endTime = System.nanoTime();
        long duration = endTime - startTime;

        return duration / 1000000;
    }

    /**
     * Bytes of Java heap in use: heap currently allocated minus its free part; native memory is
     * not counted.
     */
    public static long GetUsedMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * Free space inside the currently allocated heap only, not up to the maximum heap size.
     */
    public static long GetFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    /**
     * Active location request, non-null from beginUpdates until the first fix or a failure; both
     * outcomes end updates and reset it to null.
     */
    private static SimpleLocation simpleLocation_ = null;
    /**
     * One shared listener, attached to each SimpleLocation this class creates.
     */
    private static SimpleLocation.Listener simpleLocationListener_ = new SimpleLocation.Listener() {
        @Override
        public void onPositionChanged() {
            onGetLocationSuccess();
        }

        @Override
        public void onUnableToGetPosition() {
            onGetLocationFailed("unable to get device's position");
        }
    };

    /**
     * One-shot: sends the first position as {"latitude":...,"longitude":...} to OnGetLocation,
     * then ends updates and drops the request, so later fixes are not reported. If building the
     * JSON fails, the failure path sends OnGetLocationFailed and does the teardown instead.
     */
    private static void onGetLocationSuccess() {
        if (simpleLocation_ != null) {
            JSONObject jsonObj = new JSONObject();
            try {
                double latitude = simpleLocation_.getLatitude();
                double longitude = simpleLocation_.getLongitude();

                jsonObj.put("latitude", latitude);
                jsonObj.put("longitude", longitude);

                Log.Print("onPositionChanged: " + jsonObj.toString());
                UnityPlayer.UnitySendMessage(getCallbackName(), "OnGetLocation", jsonObj.toString());
            } catch (JSONException e) {
                onGetLocationFailed(e.toString());
                return;
            }

            simpleLocation_.endUpdates();
            simpleLocation_.setListener(null);
            simpleLocation_ = null;
        }
    }

    /**
     * Always sends OnGetLocationFailed with {"error": err}; an empty err comes from a denied
     * permission or a setup failure. Teardown is skipped when no request is active.
     */
    private static void onGetLocationFailed(String err) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("error", err);
        } catch (JSONException e) {
            Log.PrintError("onGetLocationFailed: exception=" + e.toString());
        }

        Log.PrintError("onGetLocationFailed: " + jsonObj.toString());
        UnityPlayer.UnitySendMessage(getCallbackName(), "OnGetLocationFailed", jsonObj.toString());

        if (simpleLocation_ != null) {
            simpleLocation_.endUpdates();
            simpleLocation_.setListener(null);
            simpleLocation_ = null;
        }
    }

    public static void requestDangerousPermissions() {
        if (getSDKVersion() < 23)
            return;
    }

    /**
     * Returns true only for REQUEST_LOCATION, telling the caller this class consumed the result. A
     * single granted result starts the same location request as TryGetLocation; anything else,
     * including an empty result array, reports failure.
     */
    public static boolean onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean ret = false;

        if (requestCode == REQUEST_LOCATION) {
            ret = true;
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    simpleLocation_ = new SimpleLocation(
                            UnityPlayer.currentActivity,
                            false, false, 1000, true);
                    simpleLocation_.setListener(simpleLocationListener_);
                    simpleLocation_.beginUpdates();
                } catch (Exception e) {
                    Log.Print(e.toString());
                    onGetLocationFailed("");
                }
            } else {
                onGetLocationFailed("");
            }
        }

        return ret;
    }

    /**
     * Asks Common for coarse location permission: Allowed starts updates at once, Denied reports
     * failure, and any other result leaves the work to onRequestPermissionsResult once the user
     * answers.
     */
    public static void TryGetLocation() {
        Handler mainHandler = Common.getHandler();

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Log.Print("Trying to get gps location ...");
                    RequestPermissionResult res = Common.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_LOCATION);
                    if (res == RequestPermissionResult.Allowed) {
                        simpleLocation_ = new SimpleLocation(
                                UnityPlayer.currentActivity,
                                false, false, 1000, true);
                        simpleLocation_.setListener(simpleLocationListener_);
                        simpleLocation_.beginUpdates();
                    } else if (res == RequestPermissionResult.Denied) {
                        onGetLocationFailed("");
                    }
                } catch (Exception e) {
                    onGetLocationFailed(e.toString());
                }
            }

        };
        mainHandler.post(myRunnable);

    }

    /**
     * availMem is the number of bytes the system reports as available to apps.
     */
    public static long getAvailableMemory() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

    /**
     * threshold is the availMem level at or below which the system treats memory as low.
     */
    public static long getMemoryThreshold() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.threshold;
    }

    /**
     * lowMemory is true once availMem has fallen to threshold or below.
     */
    public static boolean isLowMemory() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.lowMemory;
    }

    public static boolean requestPermissionUndefined(String fault) {
        return false;
    }

    /**
     * Starts at true, so an exception during the check reports connected; otherwise it is true
     * only when an active network exists and reports isConnected.
     */
    public static boolean isNetworkConnected() {
        boolean isConnected = true; // Reported as connected if the check throws
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

            if (activeNetwork != null &&
                    activeNetwork.isConnected()) {
                isConnected = true;
            } else {
                isConnected = false;
            }
        } catch (Exception e) {
            Log.PrintError("isNetworkConnected: exception=" + e.toString());
        }
        return isConnected;
    }
}
