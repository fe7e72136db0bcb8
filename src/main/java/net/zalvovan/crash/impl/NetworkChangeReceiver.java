/*
 * On each connectivity broadcast, records the current network label as a system-event breadcrumb.
 * Unless the label is "disconnected" or "unknown", it also flushes pending crash reports through
 * ReportSender.
 */
package net.zalvovan.crash.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkChangeReceiver extends BroadcastReceiver
{
    @Override public void onReceive(Context context, Intent intent)
    {
        String networkState = NetworkMonitor.getNetworkType();

        BreadcrumbStore.INSTANCE.leaveBreadcrumb("Network State Changed : " + networkState, BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);

        if (!networkState.equalsIgnoreCase("disconnected") && !networkState.equalsIgnoreCase("unknown"))
        {
            // When Network Online Flush Crash Report
            ReportSender.INSTANCE.flush();
        }
    }
}
