// Stand-in for the MiPush SDK (a push service these machines lack): registerPush registers the app
// under its app id and hands it a registration id (one per app and package, kept) the way the SDK
// does, as a broadcast to the app's PushMessageReceiver; unregisterPush forgets the registration.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";

    /** package -> registration id of the apps registered now */
    public static final Map<String, String> registered = new HashMap<String, String>();
    private static final Map<String, String> issued = new HashMap<String, String>();

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        String key = context.getPackageName() + "/" + appId;
        String regId = issued.get(key);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            issued.put(key, regId);
        }
        registered.put(context.getPackageName(), regId);
        ArrayList<String> args = new ArrayList<String>();
        args.add(regId);
        context.sendBroadcast(new Intent(ACTION_RECEIVE_MESSAGE).setPackage(context.getPackageName())
                .putExtra("command", COMMAND_REGISTER).putExtra("resultCode", 0L).putStringArrayListExtra("args", args));
    }

    public static synchronized void unregisterPush(Context context) {
        registered.remove(context.getPackageName());
    }
}
