package net.zalvovan.crash.impl;

final class InstanceHolder2
{
    static final CrashPreferences instance = new CrashPreferences();
}
