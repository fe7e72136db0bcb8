/*
 * Holds the context, service code and zone that parsing a constants answer needs, so the request
 * thread can turn the server's body into a map, or null, and pass it to the callback.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

/**
 * Turns the constants server's answer into the constants map and hands it on.
 */
final class ConstantsResponseHandler
{
    private final Context context;
    private final String serviceCode;
    private final String zone;
    private final ConstantsCallback callback;

    ConstantsResponseHandler(Context context, String serviceCode, String zone, ConstantsCallback callback)
    {
        this.context = context;
        this.serviceCode = serviceCode;
        this.zone = zone;
        this.callback = callback;
    }

    /**
     * Runs on the request worker thread, so the callback runs there too.
     */
    void onResponse(String body)
    {
        callback.onConstants(CrashReportUtils.parseServerConstants(context, serviceCode, zone, body));
    }
}
