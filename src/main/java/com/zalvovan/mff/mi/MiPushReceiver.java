/*
 * Stores the registration id when the push SDK reports a register command with result code 0,
 * taking the first command argument; other commands and failed results are ignored.
 */
package com.zalvovan.mff.mi;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Keeps the registration id MiPush hands over after registerPush.
 */
public class MiPushReceiver extends PushMessageReceiver {
    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand()) && message.getResultCode() == 0) {
            MiSharedPreferencesManager.getInstance(context).setPushRegid(message.getCommandArguments().get(0));
        }
    }
}
