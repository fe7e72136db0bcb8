package net.zalvovan.crash.impl;

/**
 * Which call table of the bridge SDK an operation number refers to.
 */
enum CrashSource
{
    CRITTERCISM,
    CRITTERCISM_UNITY
}
