/*
 * Holds static connectivity, telephony and package services set up by initialize(), and derives
 * from them a short network-type label and the carrier's MCC/MNC pair. Until initialize() runs
 * with a context, or when ACCESS_NETWORK_STATE is not granted, the connectivity manager stays null
 * and getNetworkType() returns "unknown". NetworkChangeReceiver uses the label to decide whether
 * to flush reports.
 */
package net.zalvovan.crash.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

final class NetworkMonitor
{
    private static ConnectivityManager connectivityManager = null;
    private static TelephonyManager telephonyManager = null;
    private static PackageManager packageManager = null;
    private static OperatorInfo operatorInfo = null;
    private static boolean hasTelephony = false;
    private static Context context = null;

    public static void initialize(Context appContext)
    {
        if (appContext != null)
        {
            context = appContext;
            packageManager = context.getPackageManager();

            // The 000/00 defaults stay in place unless a carrier code is read below.
            operatorInfo = new OperatorInfo();
            operatorInfo.setMcc("000");
            operatorInfo.setMnc("00");

            String packageName = context.getPackageName();
            int permission = packageManager.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, packageName);

            // The connectivity and telephony services are fetched only when the app holds
            // ACCESS_NETWORK_STATE; without it both managers stay null.
            if (permission == PackageManager.PERMISSION_GRANTED)
            {
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                packageManager = context.getPackageManager();
                hasTelephony = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

                String networkOperator = telephonyManager.getNetworkOperator();

                // The operator string is a three-digit MCC followed by the MNC, so "31026" splits
                // into "310" and "26". It is read only on devices reporting the telephony feature.
                if (!TextUtils.isEmpty(networkOperator) && hasTelephony)
                {
                    String mcc = networkOperator.substring(0, 3);
                    String mnc = networkOperator.substring(3);

                    operatorInfo.setMcc(mcc);
                    operatorInfo.setMnc(mnc);
                }
            }
        }
    }

    /**
     * Returns one of "unknown", "disconnected", "2g", "3g", "lte" or "wifi".
     */
    public static String getNetworkType()
    {
        String networkType = "unknown";

        if (context == null)
        {
            return networkType;
        }

        if (connectivityManager == null)
        {
            return networkType;
        }

        // With no active network the device is offline, labelled "disconnected", which
        // NetworkChangeReceiver treats as a reason not to flush.
        if (connectivityManager.getActiveNetworkInfo() == null)
        {
            networkType = "disconnected";
            return networkType;
        }

        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        if (activeNetwork == null)
        {
            return "unknown";
        }

        switch (activeNetwork.getType())
        {
            case ConnectivityManager.TYPE_MOBILE:
                switch (activeNetwork.getSubtype())
                {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        networkType = "2g";
                        return networkType;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkType = "3g";
                        return networkType;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkType = "lte";
                        return networkType;
                }
                // Mobile subtypes not listed above, and network types other than mobile and wifi,
                // fall through to "unknown".
                break;

            case ConnectivityManager.TYPE_WIFI:
                networkType = "wifi";
                return networkType;
        }

        return networkType;
    }

    /**
     * Network type and operator, e.g. "wifi 450/05", as a network log records it.
     */
    public static String getNetworkInfo()
    {
        return getNetworkType() + " " + getOperatorInfo();
    }

    /**
     * Returns the shared instance, which is null before initialize() runs with a context. In that
     * case getNetworkInfo() appends the text "null".
     */
    public static OperatorInfo getOperatorInfo()
    {
        return operatorInfo;
    }
}
