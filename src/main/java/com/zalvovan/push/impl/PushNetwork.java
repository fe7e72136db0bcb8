/*
 * Builds the push-service HTTP requests and hands each one to HttpAsyncTask, which delivers the
 * outcome to a listener supplied by the caller. Each request method follows the same sequence. It
 * fills either a parameter map for GETs or a JSON body for POST and DELETE, joins the base URL
 * passed in with a fixed path, adds headers, logs and executes. If building the JSON fails, the
 * listener gets an error Result straight away and nothing is sent. getBitmap keeps a cache of
 * images in the app's files directory, keyed by the last path segment of the URL. It downloads
 * through requestBitmap only when no cached file exists.
 */
package com.zalvovan.push.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Push;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNetwork {

    /**
     * Sends a GET whose parameters are the game code from Configuration, registrationId and
     * userKey. The reply arrives later through the listener, so this method returns before any
     * network work finishes.
     */
    public static void getAllowPush(String pushURL, String registrationId, String userKey,
                                    HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Map<String, String> params = new HashMap<>();
        params.put("serviceCode", Configuration.getGameCode());
        params.put("registrationId", registrationId);
        params.put("userKey", userKey);

        String url = String.format("%s/v1/push/allow", pushURL);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getAllowPush");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * Identifies the device by deviceKey plus the game code. channelCode goes in as the string
     * "100" here, while the JSON bodies below put the integer 100.
     */
    public static void getDevicesV3(String pushUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        Map<String, String> params = new HashMap<>();
        params.put("deviceKey", deviceKey);
        params.put("serviceCode", Configuration.getGameCode());
        params.put("channelCode", "100");

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getDevicesV3");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    /**
     * The fields are nested under a "pushInformation" object and sent as a JSON body on a DELETE,
     * rather than as GET-style parameters.
     */
    public static void deleteDevicesV3(String pushUrl, String deviceKey, HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        JSONObject jobjBase = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", deviceKey);

            jobjBase.put("pushInformation", pushInformation);
        } catch (JSONException e) {
            e.printStackTrace();

            Result result = new Result(196613, e.getMessage());

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "DELETE");
        httpAsyncTask.addHeader("Content-Type", "application/json");

        Log.d("ZalvovanS.Push", "deleteDevicesV3");
        httpAsyncTask.execute(jobjBase, httpAsyncTaskListener);
    }

    /**
     * Each of the three flags has three states. NONE leaves its key out of the body, ON writes
     * true, and any other value writes false. For example, ON for notice and NONE for the other
     * two sends only "allowNoticePush": true, so the server receives only the settings being
     * changed.
     */
    public static void postAllowPush(String pushURL,
                                     String registrationId,
                                     Push.AllowPushNotification allowNoticePush,
                                     Push.AllowPushNotification allowGamePush,
                                     Push.AllowPushNotification allowNightNoticePush,
                                     String userKey,
                                     String gameToken,
                                     String gameVersion,
                                     HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        JSONObject jobjBase = new JSONObject();
        try {
            jobjBase.put("serviceCode", Configuration.getGameCode());
            jobjBase.put("registrationId", registrationId);
            jobjBase.put("userKey", userKey);
            if (Push.AllowPushNotification.NONE != allowNoticePush) {
                jobjBase.put("allowNoticePush", allowNoticePush == Push.AllowPushNotification.ON);
            }
            if (Push.AllowPushNotification.NONE != allowGamePush) {
                jobjBase.put("allowGamePush", allowGamePush == Push.AllowPushNotification.ON);
            }
            if (Push.AllowPushNotification.NONE != allowNightNoticePush) {
                jobjBase.put("allowNightNoticePush", allowNightNoticePush == Push.AllowPushNotification.ON);
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Result result = new Result(196613, -110004, e.getMessage());

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        String url = String.format("%s/v1/push/allow", pushURL);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        // Unlike the GET with the same path, this write carries the game token and version as
        // headers.
        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.addHeader("gameVersion", gameVersion);

        Log.d("ZalvovanS.Push", "postAllowPush");
        httpAsyncTask.execute(jobjBase, httpAsyncTaskListener);
    }

    /**
     * Here the game code goes into the URL path instead of the parameters, and deviceOs is always
     * "A".
     */
    public static void getWorldAllowPush(String columbusPushURL,
                                         String registrationId,
                                         HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        Map<String, String> params = new HashMap<>();
        params.put("registrationId", registrationId);
        params.put("deviceOs", "A");

        String url = String.format("%s/device/v1/pushAllow/world/%s", columbusPushURL, Configuration.getGameCode());

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");
        httpAsyncTask.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "getWorldAllowPush");
        httpAsyncTask.execute(params, httpAsyncTaskListener);
    }

    public static void postWorldsAllowPush(String columbusPushURL,
                                           String registrationId,
                                           Map<String, Object> allowMap,
                                           HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {

        // The body is whatever JSON Utils.toJSON builds from allowMap. The device identity
        // therefore travels in the URL query, which String.format writes directly from
        // registrationId.
        JSONObject jsonObject = (JSONObject) Utils.toJSON(allowMap);

        String url = String.format("%s/device/v1/pushAllow/world/%s?deviceOs=A&registrationId=%s", columbusPushURL, Configuration.getGameCode(), registrationId);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Accept", "application/json");

        Log.d("ZalvovanS.Push", "postWorldsAllowPush");
        httpAsyncTask.execute(jsonObject, httpAsyncTaskListener);
    }

    /**
     * Registers or updates the device record. pushServiceType is always 0, and pushAllowFlag and
     * operateType are passed through unchanged, so their meaning rests with the caller and the
     * server.
     */
    public static void postDevicesV3(String pushUrl,
                                     String registrationId,
                                     String deviceKey,
                                     int pushAllowFlag,
                                     String userKey,
                                     String gameToken,
                                     String gameVersion,
                                     String operateType,
                                     String worldID,
                                     HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        JSONObject jobjBase = new JSONObject();
        JSONObject pushInformation = new JSONObject();
        try {
            pushInformation.put("serviceCode", Configuration.getGameCode());
            pushInformation.put("channelCode", 100);
            pushInformation.put("deviceKey", deviceKey);
            pushInformation.put("pushServiceType", 0);
            pushInformation.put("pushAllowFlag", pushAllowFlag);
            pushInformation.put("pushRegistrationID", registrationId);
            pushInformation.put("userKey", userKey);
            pushInformation.put("operateType", operateType);

            jobjBase.put("pushInformation", pushInformation);
        } catch (JSONException e) {
            e.printStackTrace();

            Result result = new Result(196613, e.getMessage());

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }

        String url = String.format("%s/v3/devices", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", gameToken);
        httpAsyncTask.addHeader("gameVersion", gameVersion);

        // worldID is optional. The NMWorld header is added only when it is non-null, so a null
        // sends the request without any world.
        if (worldID != null) {
            httpAsyncTask.addHeader("NMWorld", worldID);
        }

        Log.d("ZalvovanS.Push", "postDevicesV3");
        httpAsyncTask.execute(jobjBase, httpAsyncTaskListener);
    }

    /**
     * Takes the game code as an argument instead of reading Configuration. Every key in params is
     * optional and is copied only if present. The values of "message" and "to" must be Strings,
     * because they are cast directly.
     */
    public static void postMessagesInGame(String pushUrl, String gameCode, Map<String, Object> params, String gameToken,
                                          HttpAsyncTask.HttpAsyncTaskListener httpAsyncTaskListener) {
        JSONObject jobjBase = new JSONObject();

        try {
            jobjBase.put("senderType", 0);
            jobjBase.put("channelCode", 100);
            jobjBase.put("serviceCode", gameCode);
            if (params.containsKey("userKey")) {
                jobjBase.put("userKey", params.get("userKey"));
            }

            if (params.containsKey("message")) {
                // "message" must hold the text of a JSON object. Text that fails to parse throws a
                // JSONException, which ends in the error Result below and no request.
                JSONObject jsonObject = new JSONObject((String) params.get("message"));
                jobjBase.put("payload", jsonObject);
            }

            if (params.containsKey("to")) {
                // Spaces are removed and the text is split on commas. So "a, b,c" becomes
                // ["a","b","c"], and "a,b," becomes ["a","b"] because split drops trailing empty
                // strings. "a,,b" still yields an empty entry between the two names.
                String[] to = ((String) params.get("to")).replace(" ", "").split(",");

                JSONArray jArray = new JSONArray();

                for (String userKey : to) {
                    jArray.put(userKey);
                }

                jobjBase.put("targetUserList", jArray);
            }

            if (params.containsKey("reserveDate")) {
                // reserveDate is copied as given, with no formatting or validation.
                jobjBase.put("reserveDate", params.get("reserveDate"));
            }
        } catch (JSONException e) {
            e.printStackTrace();

            Result result = new Result(196613, -109004, e.getMessage());

            httpAsyncTaskListener.onReceive(result, null);

            return;
        }


        String url = String.format("%s/v2/messages/ingame", pushUrl);

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "POST");
        httpAsyncTask.addHeader("Content-Type", "application/json");
        httpAsyncTask.addHeader("gameToken", gameToken);

        Log.d("ZalvovanS.Push", "postMessagesInGame");
        httpAsyncTask.execute(jobjBase, httpAsyncTaskListener);
    }

    /**
     * Writes the bitmap as a PNG named filename in the app's files directory, replacing any
     * earlier file of that name. Failures are logged and swallowed, so the caller is never told
     * the image was not cached.
     */
    private static void saveBitmapToFile(Context context, String filename, Bitmap bitmap) {

        File file = new File(context.getFilesDir(), filename);
        try {
            OutputStream outputStream = new FileOutputStream(file);
            // A failed write makes compress return false; a partly written file would be
            // loaded as the cached image, so it goes.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.close();
            if (!saved)
                file.delete();

        } catch (Exception ex) {
            // Any exception, including failure to open the stream, removes the file, so a broken
            // cache entry is not left behind for getBitmap to load.
            ex.printStackTrace();
            file.delete();
        }
    }

    /**
     * Downloads the image. On success it caches the image first and then reports code 0 with the
     * bitmap, so a later getBitmap for the same URL finds the file. Any failure reports -1 with a
     * null bitmap. A failed cache write still reports 0.
     */
    private static void requestBitmap(final Context context, final String url, final GetBitmapListener getBitmapListener) {

        HttpAsyncTask httpAsyncTask = new HttpAsyncTask(url, "GET");

        httpAsyncTask.executeBitmap(new HttpAsyncTask.HttpAsyncTaskBitmapListener() {
            @Override
            public void onReceive(Result result, Bitmap bitmap) {
                if (result.isSuccess()) {
                    // The cache name is everything after the last '/'. A URL ending in
                    // "/img/banner.png" is stored as "banner.png", and URLs that differ only
                    // before that slash share one file. A URL with no slash gives index -1 and
                    // uses the whole string.
                    int lastIndex = url.lastIndexOf('/');
                    String filename = url.substring(lastIndex + 1);

                    saveBitmapToFile(context, filename, bitmap);

                    getBitmapListener.onGet(0, bitmap);
                } else {
                    getBitmapListener.onGet(-1, null);
                }
            }
        });
    }

    /**
     * Works cache-first with no expiry. Once a file for the URL's last segment exists, it is
     * decoded and returned with code 0 without any network request. Otherwise the work passes to
     * requestBitmap, and the listener is called later.
     */
    public static void getBitmap(Context context, String url, GetBitmapListener getBitmapListener) {
        int lastIndex = url.lastIndexOf('/');
        String filename = url.substring(lastIndex + 1);

        File file = new File(context.getFilesDir(), filename);

        if (file != null && file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;

            Bitmap bitmap = BitmapFactory.decodeFile(context.getFilesDir() + "/" + filename, options);
            getBitmapListener.onGet(0, bitmap);
        } else {
            requestBitmap(context, url, getBitmapListener);
        }
    }

    /**
     * Receives a code of 0 when the bitmap was loaded from the cache or downloaded, and -1 when
     * the download failed.
     */
    public interface GetBitmapListener {
        void onGet(int code, Bitmap bitmap);
    }
}
