package net.zalvovan.crash.impl;

interface AnrListener2
{
    void onAnrDetected(AnrReport report);
}
