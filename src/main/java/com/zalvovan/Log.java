package com.zalvovan;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.ZalvovanLog;

import java.util.Map;

/**
 * The SDK's logcat output, on only after Configuration.setUseLog(true), and the game's own logs.
 */
public class Log {
    private static boolean useLog = false;

    static void setUseLog(boolean use) {
        useLog = use;
    }

    public static void v(String tag, String msg) {
        if (useLog) android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (useLog) android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (useLog) android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (useLog) android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (useLog) android.util.Log.e(tag, msg);
    }

    /**
     * Posts a game log (the ids, the player's PC sequence and the detail map) to the log server of the
     * session's URL table ("gameLogUrl"). Fire-and-forget.
     */
    public static void sendGameLog(int logId, int logDetailId, String pcSeq, Map<String, Object> detail) {
        ZalvovanLog.send(SessionImpl.getInstance().getUrl("gameLogUrl"), logId, logDetailId, pcSeq, detail);
    }
}
