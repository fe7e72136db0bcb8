/*
 * Builds SDK log records and posts them as JSON to the session's log URL. updatePush and sendPush
 * look up the gameLogUrl entry and pass fixed log and detail ids to send. send builds the body
 * from the configured game code, the session's player id, the sequence value and the detail map,
 * then hands it to HttpAsyncTask as a POST.
 */
package com.zalvovan.log;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's own logs, sent to the log server of the session's URL table in the publisher's log body
 * {"I_LogId","I_LogDetailId","I_GameCode","I_PID","I_PCSeq","I_OS":"1","I_LogDes":{...}}.
 */
public class ZalvovanLog {
    private static final String TAG = "ZalvovanLog";
    private static final int SDK_LOG_ID = 1;
    private static final int DETAIL_UPDATE_PUSH = 1;
    private static final int DETAIL_SEND_PUSH = 2;

    /** After the device was posted to the push server. */
    public static void updatePush() {
        send(SessionImpl.getInstance().getUrl("gameLogUrl"), SDK_LOG_ID, DETAIL_UPDATE_PUSH, null, new HashMap<String, Object>());
    }

    /** Once per player a push was sent to. */
    public static void sendPush(String userKey) {
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("toUserKey", userKey);
        send(SessionImpl.getInstance().getUrl("gameLogUrl"), SDK_LOG_ID, DETAIL_SEND_PUSH, null, detail);
    }

    /**
     * A null url drops the record with a warning, and nothing is kept for a later attempt.
     */
    public static void send(String url, int logId, int logDetailId, String pcSeq, Map<String, Object> detail) {
        if (url == null) {
            Log.w(TAG, "no log url, log " + logId + "/" + logDetailId + " not sent");
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("I_LogId", logId);
            body.put("I_LogDetailId", logDetailId);
            body.put("I_GameCode", Configuration.getGameCode());
            body.put("I_PID", SessionImpl.getInstance().getPlayerID());
            // org.json removes a key whose value is null, so both push logs, which pass null, post
            // a body with no I_PCSeq key.
            body.put("I_PCSeq", pcSeq);
            body.put("I_OS", "1");
            body.put("I_LogDes", Utils.toJSON(detail));
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return;
        }
        // The call returns before the request runs, and the listener only logs the Result, so
        // callers never learn whether the record arrived.
        new HttpAsyncTask(url, "POST").execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String content) {
                Log.d(TAG, "log sent: " + result);
            }
        });
    }
}
