/*
 * A second name for the single AppEnvironment instance; both fields hold the same object.
 */
package net.zalvovan.crash.impl;

final class AppEnvironmentHolder
{
    static final AppEnvironment INSTANCE = AppEnvironment.INSTANCE;
}
