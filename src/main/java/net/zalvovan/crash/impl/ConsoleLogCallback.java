package net.zalvovan.crash.impl;

import java.io.File;
import java.util.Map;

/**
 * Deletes an uploaded console file; a failed upload keeps it for the next start.
 */
final class ConsoleLogCallback implements SendResultCallback
{
    private final File logFile;

    ConsoleLogCallback(File logFile)
    {
        this.logFile = logFile;
    }

    @Override
    public void onSendResult(Result result, Map data, String field)
    {
        if (result.isSuccess())
            CrashReportUtils.deleteFile(logFile);
    }
}
