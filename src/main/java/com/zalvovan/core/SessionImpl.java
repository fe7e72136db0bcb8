/*
 * Singleton that runs the game's session. createSession stores the activity, loads the plug-ins by
 * reflection on its first call, registers a configuration listener once, and keeps a per-install
 * device key in shared preferences. It then asks the game server for the zone's URL table, and
 * once that answer arrives, success or not, every plug-in gets onCreatedSession. signIn posts the
 * device key and the settings. On success it stores the player's values and then calls
 * onSignedSession on each plug-in. Lifecycle and activity-result calls go to every plug-in in load
 * order, and a new deep-link intent goes to the IDeepLink plug-ins.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session: the game server's URL table for the zone, the signed-in player, and the SDK's
 * plug-ins, whose hooks it calls. The game server is the manifest meta-data "com.zalvovan.gameServerUrl".
 */
public class SessionImpl {
    private static final String TAG = "ZalvovanS.Session";
    /**
     * Base URL of the game server. request appends paths such as /urls and /signin to it.
     */
    public static final String KEY_SERVER_URL = "com.zalvovan.gameServerUrl";

    /** Plug-ins of the SDK, created through their static getInstance() when they are in the build. */
    private static final String[] PLUGINS = {
            "com.zalvovan.push.impl.PushImpl",
            "com.zalvovan.uiview.CommonWebView",
            "com.zalvovan.uiview.Coupon",
            "com.zalvovan.uiview.CustomerSupport",
            "com.zalvovan.uiview.GameReview",
            "com.zalvovan.uiview.TermsOfService",
            "com.zalvovan.uiview.v2.Promotion"};

    private static final SessionImpl instance = new SessionImpl();

    /**
     * Filled once by loadPlugins in PLUGINS order. Every hook call walks this list in that order.
     */
    private final List<IRequest> plugins = new ArrayList<IRequest>();
    /**
     * Filled from the /urls answer. If that request fails it stays empty, and getUrl then returns
     * null.
     */
    private final Map<String, String> urls = new HashMap<String, String>();
    private Session.ChannelSignInListener channelSignInListener;
    /**
     * Set near the start of createSession, before the URL table has arrived.
     */
    private boolean created = false;
    /**
     * A random UUID saved in the private preferences file zalvovan_session, so the same key is
     * used across app restarts.
     */
    private String deviceKey;
    private String playerID;
    private String gameToken;
    private String countryCode;
    private String joinedCountryCode;
    private String region;
    private String world;
    /**
     * The last intent whose data was handed on. It is compared by identity, so the same Intent
     * object is never handed on twice.
     */
    private Intent deepLinkIntent;

    public static SessionImpl getInstance() {
        return instance;
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Loads the zone's URL table from the game server, then calls onCreatedSession on the plug-ins;
     * hands on the deep link the activity was launched with.
     */
    public void createSession(Activity activity) {
        ActivityManager.getInstance().setActivity(activity);
        Context context = activity.getApplicationContext();
        // Plug-ins are loaded and view ids assigned only on the first call. Later calls reuse
        // both.
        if (plugins.isEmpty()) {
            loadPlugins();
            com.zalvovan.UIView.setLocations();
        }
        // Keeps a repeated createSession from registering a second callback, which would deliver
        // each configuration change to the plug-ins twice.
        if (!created) {
            context.registerComponentCallbacks(new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration newConfig) {
                    for (IRequest plugin : plugins) plugin.onConfigurationChanged(newConfig);
                }

                @Override
                public void onLowMemory() {
                }
            });
        }
        // Set before the server request, so isCreated and signIn accept calls while the URL table
        // is still loading.
        created = true;
        SharedPreferences prefs = context.getSharedPreferences("zalvovan_session", Context.MODE_PRIVATE);
        // Read on every createSession. A new key is made and saved only when none is stored yet.
        deviceKey = prefs.getString("deviceKey", null);
        if (deviceKey == null) {
            deviceKey = UUID.randomUUID().toString();
            // apply writes in the background, but the key is already in the field for this run.
            prefs.edit().putString("deviceKey", deviceKey).apply();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("gameCode", com.zalvovan.Configuration.getGameCode());
        // The game code and zone may be null. HashMap stores them as given.
        params.put("zone", ConfigurationImpl.getInstance().getZone());
        // Plug-ins get onCreatedSession from this answer whether or not the table loaded.
        request("/urls", "GET", params, null, new ServerListener() {
            @Override
            void onAnswer(Result result, JSONObject answer) {
                if (result.isSuccess()) {
                    // Expects an object under "urls" and copies each of its keys with the value as
                    // a string. For example, {"urls":{"gameLogUrl":"x"}} makes
                    // getUrl("gameLogUrl") return "x".
                    JSONObject table = answer.optJSONObject("urls");
                    for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        urls.put(key, table.optString(key));
                    }
                } else {
                    // On failure the table stays as it was, and the plug-ins are still told the
                    // session exists.
                    Log.e(TAG, "url table: " + result);
                }
                for (IRequest plugin : plugins) plugin.onCreatedSession();
            }
        });
        // A deep link on the launch intent reaches the IDeepLink plug-ins here. onResume later
        // skips that same intent object.
        handDeepLink(activity.getIntent());
    }

    private void loadPlugins() {
        for (String name : PLUGINS) {
            try {
                // Each plug-in class needs a public static no-argument getInstance. The object it
                // returns is kept only if it implements IRequest.
                Object plugin = Class.forName(name).getMethod("getInstance").invoke(null);
                if (plugin instanceof IRequest) {
                    plugins.add((IRequest) plugin);
                }
            } catch (Exception e) {
                // A class missing from the build, or a failing getInstance, is logged at debug
                // level and skipped, so the session runs with whichever plug-ins load.
                Log.d(TAG, name + " is not a plug-in of this build: " + e);
            }
        }
    }

    /** Signs the device in; the game server issues the player id and game token. */
    public void signIn(final Session.SignInListener listener) {
        // Before createSession this answers at once with 0x10001 and makes no request.
        if (!created) {
            listener.onSignIn(new Result(0x10001, "session is not created"));
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("deviceKey", deviceKey);
            body.put("gameCode", com.zalvovan.Configuration.getGameCode());
            body.put("zone", ConfigurationImpl.getInstance().getZone());
            // The language is sent by enum name, such as "ENGLISH", or "NONE" when none was set.
            body.put("language", ConfigurationImpl.getInstance().getLanguage().name());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request("/signin", "POST", null, body, new ServerListener() {
            @Override
            void onAnswer(Result result, JSONObject answer) {
                if (result.isSuccess()) {
                    // Any value missing from the answer becomes null. A failed sign-in skips this
                    // block and leaves the earlier values in place.
                    playerID = answer.optString("playerID", null);
                    gameToken = answer.optString("gameToken", null);
                    countryCode = answer.optString("countryCode", null);
                    joinedCountryCode = answer.optString("joinedCountryCode", null);
                    region = answer.optString("region", null);
                    world = answer.optString("world", null);
                    // Plug-ins hear onSignedSession after the fields are set and before the game's
                    // listener is called.
                    for (IRequest plugin : plugins) plugin.onSignedSession();
                }
                // Called on success and failure alike.
                listener.onSignIn(result);
            }
        });
    }

    private void request(String path, String method, Map<String, String> params, JSONObject body,
                         ServerListener listener) {
        // The server URL is read from meta-data on every request. If it is missing, the listener
        // gets 0x10001 at once with a null answer.
        String server = Utils.getMetaDataString(ActivityManager.getInstance().getApplicationContext(), KEY_SERVER_URL);
        if (server == null) {
            listener.onAnswer(new Result(0x10001, "no " + KEY_SERVER_URL + " meta-data"), null);
            return;
        }
        HttpAsyncTask task = new HttpAsyncTask(server + path, method);
        task.addHeader("Accept", "application/json");
        // A request without a body sends its params map. A request with a body sends the JSON
        // instead, and params is not used.
        if (body == null) {
            task.execute(params, listener);
        } else {
            task.execute(body, listener);
        }
    }

    /** Hands on the server's answer, or a failure: its errorCode as the detail, 0x30005 for a body that is not JSON. */
    private abstract static class ServerListener implements HttpAsyncTask.HttpAsyncTaskListener {
        @Override
        public final void onReceive(Result result, String content) {
            JSONObject answer = null;
            // A transport failure is passed through unchanged, with a null answer.
            if (result.isSuccess()) {
                try {
                    answer = new JSONObject(content);
                    // A missing errorCode reads as -1 and so counts as a failure; only an explicit
                    // 0 keeps success. For example, {"errorCode":3,"errorMessage":"x"} becomes
                    // code 0x10002, detail 3, message "x".
                    int errorCode = answer.optInt("errorCode", -1);
                    if (errorCode != 0) {
                        result = new Result(0x10002, errorCode, answer.optString("errorMessage"));
                    }
                } catch (JSONException e) {
                    // A body that is not JSON leaves answer null and replaces a successful result
                    // with 0x30005.
                    result = new Result(0x30005, e.getMessage());
                }
            }
            // On a server-reported error the parsed answer still comes along with the failure
            // result.
            onAnswer(result, answer);
        }

        abstract void onAnswer(Result result, JSONObject answer);
    }

    public void setChannelSignInListener(Session.ChannelSignInListener listener) {
        this.channelSignInListener = listener;
    }

    public void onResume() {
        for (IRequest plugin : plugins) plugin.onResume();
        // Needs the activity that createSession set. It checks the current intent for a new deep
        // link after the plug-ins have had onResume.
        handDeepLink(ActivityManager.getInstance().getActivity().getIntent());
    }

    /**
     * Hands the activity's deep link to the IDeepLink plug-ins, once per intent: the launch intent
     * when the session is created, a new intent on the resume that always follows onNewIntent.
     */
    private void handDeepLink(Intent intent) {
        // Skips the intent if it is the same object as last time or carries no data. A new Intent
        // object with the same URI is handed on again.
        if (intent == deepLinkIntent || intent.getData() == null) return;
        deepLinkIntent = intent;
        for (IRequest plugin : plugins) {
            if (plugin instanceof IDeepLink) ((IDeepLink) plugin).onDeepLink(intent.getData());
        }
    }

    public void onPause() {
        for (IRequest plugin : plugins) plugin.onPause();
    }

    public void onStop() {
        for (IRequest plugin : plugins) plugin.onStop();
    }

    public void onDestroy() {
        for (IRequest plugin : plugins) plugin.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IRequest plugin : plugins) plugin.onActivityResult(requestCode, resultCode, data);
    }

    public String getUrl(String key) {
        // null for a key the table lacks, or for any key before the table has loaded.
        return urls.get(key);
    }

    public Map<String, String> getUrls() {
        // Returns the session's own map rather than a copy, so changes made by a caller change the
        // table.
        return urls;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getJoinedCountryCode() {
        return joinedCountryCode;
    }

    public String getRegion() {
        return region;
    }

    public String getWorld() {
        return world;
    }

    /** Cookies the publisher's web pages read. */
    public Map<String, String> getCommonCookies() {
        // LinkedHashMap keeps the cookies in the order they are put here.
        Map<String, String> cookies = new LinkedHashMap<String, String>();
        cookies.put("NMDeviceKey", deviceKey);
        cookies.put("NMGameCode", com.zalvovan.Configuration.getGameCode());
        // Player cookies are added only once a sign-in has set the player id. Until then only the
        // device key and the game code are included.
        if (playerID != null) {
            cookies.put("NMPlayerID", playerID);
            cookies.put("NMGameToken", gameToken);
        }
        return cookies;
    }
}
