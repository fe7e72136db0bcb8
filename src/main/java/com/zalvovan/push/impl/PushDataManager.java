/*
 * Persists push state in the private NM_PUSH_DATA preferences: the registration id, a push info
 * string, allow flags, the current local notification id, the local notification use list and a
 * migration flag. A player's own flag and each of its worlds' flags are stored under separate
 * keys. Loads fall back to defaults when nothing is stored. Every save uses apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push 저장소 (SharedPreferences)
 */
class PushDataManager {
    /**
     * Allow flag read when none is stored: notice, game and night notice all on, the base
     * generateAllowCode assumes.
     */
    private static final int DEFAULT_ALLOW_FLAG = 1000111;
    /**
     * PushImpl stores -1 for a world after a delete; it counts as no stored flag.
     */
    private static final int DELETED_ALLOW_FLAG = -1;

    private final SharedPreferences prefs;

    PushDataManager(Context context) {
        prefs = context.getSharedPreferences("NM_PUSH_DATA", Context.MODE_PRIVATE);
    }

    private static String flagKey(String player) {
        return "allowFlag|" + player;
    }

    /**
     * For player p1 and world 3 the key is allowFlag|p1|3, separate from p1's own allowFlag|p1.
     */
    private static String flagKey(String player, String world) {
        return "allowFlag|" + player + "|" + world;
    }

    String loadRegistrationId() {
        return prefs.getString("registrationId", null);
    }

    void saveRegistrationId(String registrationId) {
        prefs.edit().putString("registrationId", registrationId).apply();
    }

    String loadPushInfo() {
        return prefs.getString("pushInfo", null);
    }

    void savePushInfo(String pushInfo) {
        prefs.edit().putString("pushInfo", pushInfo).apply();
    }

    int loadPushAllowFlag(String player) {
        // A player with nothing saved reads as DEFAULT_ALLOW_FLAG, so this method alone cannot
        // tell a stored flag from a missing one.
        return prefs.getInt(flagKey(player), DEFAULT_ALLOW_FLAG);
    }

    int loadPushAllowFlag(String player, String world) {
        return prefs.getInt(flagKey(player, world), DEFAULT_ALLOW_FLAG);
    }

    boolean isContainPushAllowFlag(String player) {
        // Because -1 is the fallback, a missing key and a stored -1 both read as not contained.
        return DELETED_ALLOW_FLAG != prefs.getInt(flagKey(player), DELETED_ALLOW_FLAG);
    }

    boolean isContainPushAllowFlag(String player, String world) {
        return DELETED_ALLOW_FLAG != prefs.getInt(flagKey(player, world), DELETED_ALLOW_FLAG);
    }

    void savePushAllowFlag(String player, int flag) {
        prefs.edit().putInt(flagKey(player), flag).apply();
    }

    void savePushAllowFlag(String player, String world, int flag) {
        prefs.edit().putInt(flagKey(player, world), flag).apply();
    }

    void savePushAllowFlag(String player, Map<String, Object> worldToFlag) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, Object> entry : worldToFlag.entrySet()) {
            // Every value must be an Integer. Any other type throws ClassCastException before
            // apply, so nothing from the map is written.
            editor.putInt(flagKey(player, entry.getKey()), (Integer) entry.getValue());
        }
        editor.apply();
    }

    int loadCurrentLocalNotificationID() {
        return prefs.getInt("currentLocalNotificationID", 0);
    }

    void saveCurrentLocalNotificationID(int id) {
        prefs.edit().putInt("currentLocalNotificationID", id).apply();
    }

    /**
     * Stored as the JSON array PushImpl parses: [{"isUse":true,"notificationID":7}, ...], one
     * entry per ID.
     */
    void saveUseLocalNotifications(boolean isUse, int notificationID) {
        try {
            // If the stored text is not a JSON array, or an entry has no int notificationID, a
            // JSONException is thrown and the stored list stays unchanged.
            JSONArray saved = new JSONArray(loadUseLocalNotifications());
            JSONArray array = new JSONArray();
            for (int i = 0; i < saved.length(); i++) {
                if (saved.getJSONObject(i).getInt("notificationID") != notificationID) {
                    array.put(saved.get(i));
                }
            }
            // The entry for this ID is removed and added again at the end, so each ID appears
            // once. For example, IDs [3,5] saved again with 3 become [5,3].
            array.put(new JSONObject().put("isUse", isUse).put("notificationID", notificationID));
            prefs.edit().putString("useLocalNotifications", array.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    String loadUseLocalNotifications() {
        // The empty array default gives the first save something to parse.
        return prefs.getString("useLocalNotifications", "[]");
    }

    boolean loadMigrate() {
        return prefs.getBoolean("migrate", false);
    }

    void saveMigrate(boolean migrate) {
        prefs.edit().putBoolean("migrate", migrate).apply();
    }
}
