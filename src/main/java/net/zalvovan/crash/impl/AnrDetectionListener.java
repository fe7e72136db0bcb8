/*
 * Callback that receives the AnrReport built when an ANR is detected.
 */
package net.zalvovan.crash.impl;

interface AnrDetectionListener
{
    void onAnrDetected(AnrReport report);
}
