package net.zalvovan.crash.impl;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Matches report files by the ".stacktrace" suffix.
 */
final class CrashFileFilter implements FilenameFilter
{
    @Override
    public boolean accept(File dir, String filename)
    {
        return filename.endsWith(".stacktrace");
    }
}
