/*
 * Lists three console modes; InitializeCallback picks REALTIME or FILE from the "console_mode"
 * constant.
 */
package net.zalvovan.crash.impl;

enum ConsoleMode
{
    REALTIME,
    FILE,
    DISABLE
}
