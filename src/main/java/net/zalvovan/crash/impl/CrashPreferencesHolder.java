/*
 * Holds one shared CrashPreferences, created when this class first initializes.
 */
package net.zalvovan.crash.impl;

final class CrashPreferencesHolder
{
    static final CrashPreferences instance = new CrashPreferences();
}
