// Stand-in for the Xiaomi game-center SDK's login (a sign-in service these machines lack): it keeps
// its own small account store, one account per device, and answers miLogin through the listener on
// the main thread, with the SDK's codes: 0 and the account, -12 when the player cancels, -102 when
// the account is disabled, -18006 while another login is still running.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MiCommplatform {
    private static final MiCommplatform instance = new MiCommplatform();

    /** device -> uid */
    public final Map<String, String> accounts = new HashMap<String, String>();
    /** devices whose account is disabled */
    public final Set<String> disabled = new HashSet<String>();
    /** what the player does in the login screen: true = backs out */
    public boolean playerCancels = false;
    private boolean loginRunning = false;

    public static MiCommplatform getInstance() {
        return instance;
    }

    public static String deviceOf(Activity activity) {
        return String.valueOf(Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        if (loginRunning) {
            listener.finishLoginProcess(-18006, null);
            return;
        }
        loginRunning = true;
        final String device = deviceOf(activity);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loginRunning = false;
                if (playerCancels) {
                    listener.finishLoginProcess(-12, null);
                } else if (disabled.contains(device)) {
                    listener.finishLoginProcess(-102, null);
                } else {
                    String uid = accounts.get(device);
                    if (uid == null) {
                        uid = String.valueOf(10000 + accounts.size());
                        accounts.put(device, uid);
                    }
                    listener.finishLoginProcess(0, new MiAccountInfo(uid, UUID.randomUUID().toString()));
                }
            }
        });
    }
}
