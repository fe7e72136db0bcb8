package net.zalvovan.crash.impl;

import java.io.File;
import java.util.Map;

/**
 * Takes the service constants into the reporter, then finishes setup for the backend that "API"
 * chooses: 1 this reporter, 2 the bridge SDK. Without constants the reporter stays off.
 */
final class InitializeCallback implements ConstantsCallback
{
    private final CrashReporterImpl reporter;
    private final String appId;
    private final Object config;

    InitializeCallback(CrashReporterImpl reporter, String appId, Object config)
    {
        this.reporter = reporter;
        this.appId = appId;
        this.config = config;
    }

    @Override
    public void onConstants(Map<String, String> constants)
    {
        if (constants == null)
        {
            CrashLog.logError("Service constants not available. CrashReport will not initialize.");
            return;
        }
        reporter.customConfig.putAll(constants);
        if (reporter.getApiLevel() == 1)
        {
            CrashReporterImpl.completeInitialization(reporter);
            startConsole();
        }
        else if (reporter.isCrittercismActive())
        {
            CrashReporterImpl.initializeCrittercism(reporter, appId, config);
        }
    }

    /**
     * "console_mode" realtime sends logcat to "console_target" (host:port); file keeps it for this
     * session and uploads earlier sessions' files to "log_server".
     */
    private void startConsole()
    {
        String mode = reporter.getCustomValue("console_mode", "");
        if (mode.equals("realtime"))
        {
            reporter.startCrashMonitor(new ConsoleTracker(ConsoleMode.REALTIME, reporter.getCustomValue("console_target", "")));
        }
        else if (mode.equals("file"))
        {
            File[] earlier = new File(reporter.context.getFilesDir(), "/nmscrash/console_current").listFiles();
            for (int i = 0; earlier != null && i < earlier.length; i++)
                CrashReportUtils.uploadConsoleLog(reporter.getCustomValue("log_server", ""), earlier[i]);
            reporter.startCrashMonitor(new ConsoleTracker(ConsoleMode.FILE, null));
        }
    }
}
