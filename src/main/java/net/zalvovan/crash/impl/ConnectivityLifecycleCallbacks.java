/*
 * Records activity lifecycle changes as system-event breadcrumbs and keeps one shared connectivity
 * receiver registered while an activity is in the foreground. Construction registers the receiver
 * on the given activity or application. onActivityPaused unregisters it from the pausing activity
 * and asks the crash reporter to flush, and onActivityResumed registers it on the resuming
 * activity again.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;

final class ConnectivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
    /**
     * Static, so every instance registers and unregisters the same receiver object.
     */
    private static IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private static BroadcastReceiver connectivityReceiver = new NetworkChangeReceiver();

    public ConnectivityLifecycleCallbacks(Activity activity)
    {
        activity.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    public ConnectivityLifecycleCallbacks(Application application)
    {
        application.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {

    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        BreadcrumbStore.INSTANCE.leaveBreadcrumb(activity.getClass().getName() + " > onPause State" , BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
        // Throws when this activity never registered the receiver, for example when it was
        // registered through the application. Catching the exception lets the flush below still
        // run.
        try
        {
            activity.unregisterReceiver(connectivityReceiver);
        }
        catch (IllegalArgumentException ex)
        {
            // receiver was not registered
        }

        CrashReporterImpl.getInstance().flushCrashMonitor();
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        BreadcrumbStore.INSTANCE.leaveBreadcrumb(activity.getClass().getName() + " > onResume State" , BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
        activity.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        BreadcrumbStore.INSTANCE.leaveBreadcrumb(activity.getClass().getName() + " > onStop State" , BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
    }
}
