package net.zalvovan.crash.impl;

import java.lang.reflect.Method;

/**
 * Reaches the optional Crittercism SDK by reflection, so the app runs without it. Each operation
 * number names one of its static calls.
 */
final class CrittercismBridge
{
    private static final String SDK = "com.crittercism.app.Crittercism";
    private static final String[] CALLS = {
        "initialize", "didCrashOnLastLoad", "logHandledException", "leaveBreadcrumb", "logNetworkRequest",
        "setUsername", "setMetadata", "getOptOutStatus", "setOptOutStatus", "beginTransaction",
        "endTransaction", "failTransaction", "getTransactionValue", "setTransactionValue", "updateLocation"
    };
    private static final String[] UNITY_CALLS = { "_logCrashException", "_logHandledException" };

    static boolean isImported()
    {
        try
        {
            Class.forName(SDK);
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /**
     * The SDK's default configuration object, or null without the SDK.
     */
    static Object createConfig()
    {
        try
        {
            return Class.forName(SDK + "Config").newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Returns what the SDK call returns; null when the call cannot be made.
     */
    static Object invoke(int op, Object[] args, CrashSource source)
    {
        String name = source == CrashSource.CRITTERCISM_UNITY ? UNITY_CALLS[op] : CALLS[op];
        try
        {
            for (Method method : Class.forName(SDK).getMethods())
            {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
                    return method.invoke(null, args);
            }
        }
        catch (Exception e)
        {
            CrashLog.logWarn("Crittercism call " + name + " failed: " + e);
        }
        return null;
    }
}
