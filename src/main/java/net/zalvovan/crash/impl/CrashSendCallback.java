package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * On success the sent file is deleted and the next one is sent. Result code 196613 also deletes
 * the file and continues. Any other failure keeps the file and stops the chain until
 * sendCrashReports is called again.
 */
final class CrashSendCallback implements SendResultCallback
{
    private CrashReporterImpl crashReporter;
    private final String fileName;

    CrashSendCallback(CrashReporterImpl reporter, String fName)
    {
        crashReporter = reporter;
        fileName = fName;
    }

    @Override
    public final void onSendResult(Result result, Map data, String field)
    {
        // Runs on the request thread. Reports written in the same second share a file name, so
        // the delete and the next send must not fall between a new report's write and its send.
        synchronized (crashReporter)
        {
            sent(result);
        }
    }

    private void sent(Result result)
    {
        if(result.isSuccess())
        {
            CrashLog.logInfo((new StringBuilder()).append(fileName).append(" file Send Success!\n").toString());
            CrashReportUtils.deleteCrashReport(crashReporter.context, "/dump_current", fileName);
            
            crashReporter.sendCrashReports();
        } else
        if(result.getCode() == 196613)
        {
            CrashReportUtils.deleteCrashReport(crashReporter.context, "/dump_current", fileName);
            crashReporter.sendCrashReports();
        }
    }
}
