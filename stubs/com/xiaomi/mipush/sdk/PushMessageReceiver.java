// Stand-in for the MiPush SDK's receiver base class (see MiPushClient): turns the SDK's broadcast
// into onReceiveRegisterResult.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        onReceiveRegisterResult(context, new MiPushCommandMessage(intent.getStringExtra("command"),
                intent.getLongExtra("resultCode", -1), intent.getStringArrayListExtra("args")));
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
