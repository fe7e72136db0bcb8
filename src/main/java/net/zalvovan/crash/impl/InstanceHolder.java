/*
 * Holds the one CrashReporterImpl, built when this class first initializes.
 */
package net.zalvovan.crash.impl;

final class InstanceHolder
{
    static final CrashReporterImpl instance = new CrashReporterImpl();
}
