package com.zalvovan.uiview.common;

import com.zalvovan.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The common web view's logs to the publisher's log server.
 */
public class CommonWebViewLog {
    // the publisher's kit version log (log id 6, detail id 1)
    private static final int LOG_VERSION_ID = 6;
    private static final int DETAIL_ID_VERSION = 1;

    public static void sendNewVersion(String kitName, String version, String gameCode) {
        Map<String, Object> detail = new HashMap<String, Object>();
        detail.put("kitName", kitName);
        detail.put("version", version);
        detail.put("gameCode", gameCode);
        Log.sendGameLog(LOG_VERSION_ID, DETAIL_ID_VERSION, null, detail);
    }
}
