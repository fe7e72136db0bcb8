package net.zalvovan.crash.impl;

/**
 * One request per connection, so each monitored socket carries one request to log.
 */
final class NetworkPatches
{
    static void apply()
    {
        System.setProperty("http.keepAlive", "false");
    }
}
