/*
 * Holds one shared CrashReportNDKSupport, created when this class first initializes.
 */
package net.zalvovan.crash.impl;

final class NdkSupportHolder
{
    static final CrashReportNDKSupport instance = new CrashReportNDKSupport();
}
