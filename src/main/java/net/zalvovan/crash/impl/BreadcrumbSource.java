/*
 * Names the two breadcrumb origins: the current session or a previous one.
 */
package net.zalvovan.crash.impl;

enum BreadcrumbSource
{
    CURRENT_SESSION_BREADCRUMB,
    PREVIOUS_SESSION_BREADCRUMB
}
