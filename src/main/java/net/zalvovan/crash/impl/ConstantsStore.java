/*
 * Persists the constants text for each service code and zone in one private preferences file,
 * beside the geo location, client IP and city. The stored text is a JSON array of objects with
 * "key" and "value". loadConstants turns it back into a map and computeChecksum hashes it, and
 * both read the same entry under the key "serviceCode.zone".
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last service constants (the server's "result" text) per service and zone, and the
 * geo data the server reported, in the preferences.
 */
final class ConstantsStore
{
    private static SharedPreferences prefs(Context context)
    {
        return context.getSharedPreferences("ZalvovanS.CrashReport.Constants", Context.MODE_PRIVATE);
    }

    static void saveConstants(Context context, String serviceCode, String zone, String resultText)
    {
        // commit() writes synchronously, so a load or checksum that follows sees the new text.
        prefs(context).edit().putString(serviceCode + "." + zone, resultText).commit();
    }

    /**
     * Null when nothing is stored or the stored text does not parse.
     */
    static Map<String, String> loadConstants(Context context, String serviceCode, String zone)
    {
        String text = prefs(context).getString(serviceCode + "." + zone, null);
        // A missing entry gives null, not an empty map, so callers can tell "never stored" apart
        // from "stored but empty".
        if (text == null)
            return null;
        Map<String, String> constants = new HashMap<String, String>();
        try
        {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject item = array.getJSONObject(i);
                // A missing "value" becomes "", a missing "key" throws and makes the whole load
                // return null, and a repeated key keeps its last value.
                constants.put(item.getString("key"), item.optString("value", ""));
            }
        }
        catch (JSONException e)
        {
            return null;
        }
        return constants;
    }

    /**
     * MD5 (hex) of the stored result text; "" when none is stored.
     */
    static String computeChecksum(Context context, String serviceCode, String zone)
    {
        String text = prefs(context).getString(serviceCode + "." + zone, null);
        if (text == null)
            return "";
        try
        {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger drops leading zero digits, so the hex is left-padded to 32 characters; a
            // 31-digit result gains one leading "0".
            return String.format("%32s", new BigInteger(1, digest).toString(16)).replace(' ', '0');
        }
        catch (Exception e)
        {
            // Any failure here gives "", the same value as when nothing is stored.
            return "";
        }
    }

    static void saveGeoLocation(Context context, String geoLocation)
    {
        prefs(context).edit().putString("geoLocation", geoLocation).commit();
    }

    static void saveClientIp(Context context, String clientIp)
    {
        prefs(context).edit().putString("clientIp", clientIp).commit();
    }

    static void saveCity(Context context, String city)
    {
        prefs(context).edit().putString("city", city).commit();
    }

    static String getGeoLocation(Context context)
    {
        return prefs(context).getString("geoLocation", "");
    }

    static String getCity(Context context)
    {
        return prefs(context).getString("city", "");
    }
}
