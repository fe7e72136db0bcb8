/*
 * Sends one status report for a package to the URL from getReportUrl as a GET query string and
 * logs the response code. The parameters combine fixed tags, the owner's app id and version code,
 * a hashed device id with its split parameters, channel and user agent, and an ext JSON object
 * with the package name, version name and local time. Any failure is caught and printed, and the
 * connection is always closed.
 */
package com.xiaomi.gamecenter.alipay.status;

import android.text.TextUtils;

import com.wali.gamecenter.report.utils.ZSIMInfo;
import com.xiaomi.gamecenter.alipay.log.ReportLogger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

class StatusReportTask implements Runnable {

    /**
     * Supplies the context, app id and helper methods used to build the report.
     */
    final PayStatusChecker owner;
    final String packageName;
    
    
    StatusReportTask(PayStatusChecker owner, String packageName) {
        this.owner = owner;
        this.packageName = packageName;
    }
    
    @Override
    public void run() {
        HttpURLConnection conn = null;
        try {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("ac", "xmsdk");
            params.put("type", "sdkpaystatuscheck");
            params.put("ver", owner.getVersionCode(owner.context));
            params.put("appid", owner.appId);
            
            String deviceId = ZSIMInfo.getSha1DeviceID(owner.context);
            
            params.put("imei", deviceId);
            owner.addSplitParams(params, deviceId, owner.appId);
            params.put("CID", ChannelInfo.getChannelId(owner.context));
            params.put("ua", UserAgentInfo.getUserAgent(owner.context));
            params.put("jarver", "SDK_VISITOR_ALIPAY_2.0.7");
            JSONObject ext = new JSONObject();
            ext.put("packageName", packageName);
            ext.put("from", "alipay");
            ext.put("versionName", owner.getVersionName(owner.context));
            ext.put("localtime", System.currentTimeMillis());
            params.put("ext", ext.toString());

            StringBuilder stringBuilder = new StringBuilder();

            // Null or empty values are left out, and only values are URL-encoded as UTF-8; the
            // HashMap gives no fixed parameter order.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (TextUtils.isEmpty(param.getValue())) {
                    continue;
                }
                if (stringBuilder.length() > 0) {
                    stringBuilder.append("&");
                }
                stringBuilder.append(param.getKey());
                stringBuilder.append("=");
                try {
                    stringBuilder.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            URL url = new URL(owner.getReportUrl() + "?" + stringBuilder.toString());
            conn = (HttpURLConnection) url.openConnection();
            
            // Asking for the response code is what sends the request; only the code is logged and
            // the body is never read.
            int responseCode = conn.getResponseCode();

            ReportLogger.log(String.valueOf(responseCode));
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
    
}
