package com.xiaomi.gamecenter.alipay.status;

import android.content.Context;

import com.cynovia.common.Log;

class ChannelInfo {
    static final String KEY_CHANNEL_ID = "com.xiaomi.gamecenter.alipay.status.ChannelInfo.channelId";

    /**
     * The channel id from the manifest meta-data; null when unset, which leaves CID out of the report.
     */
    static String getChannelId(Context context) {
        return Log.getStringFromMetadata(context, KEY_CHANNEL_ID);
    }
}
