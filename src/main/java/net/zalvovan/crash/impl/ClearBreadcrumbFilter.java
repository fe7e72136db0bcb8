/*
 * Accepts only names ending in ".bc"; clearLast() uses it to pick the files to delete. The store
 * argument is not kept.
 */
package net.zalvovan.crash.impl;

import java.io.File;
import java.io.FilenameFilter;

final class ClearBreadcrumbFilter implements FilenameFilter
{
    ClearBreadcrumbFilter(BreadcrumbStore store)
    {

    }

    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.endsWith(".bc");
    }
}
