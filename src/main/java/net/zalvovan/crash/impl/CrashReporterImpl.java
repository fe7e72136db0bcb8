/*
 * Central crash reporter, shared process-wide through getInstance. initialize runs once, checks
 * the game code and requests remote constants with an InitializeCallback; completeInitialization
 * prepares the /nmscrash directories, starts the monitors and installs this object as the default
 * uncaught exception handler. Each record method builds a data map and writes it under
 * /dump_current, and unchecked Java crashes, ANRs and recordNdkCrash also write
 * /dump_last/lastCrash.stacktrace. sendCrashReports then uploads one pending file at a time, and
 * CrashSendCallback deletes it and sends the next. Own reporting needs API level 1 plus
 * initialization, while the CrittercismBridge calls need level 2, so for one call at most one path
 * runs.
 */
package net.zalvovan.crash.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;

public final class CrashReporterImpl implements Thread.UncaughtExceptionHandler
{
    /**
     * Package-private, so code outside the package reaches the instance through getInstance.
     * customConfig starts empty, so getApiLevel reads -1 and reporting stays off until it holds an
     * API entry.
     */
    CrashReporterImpl()
    {
        hasPreviousDump = false;
        crashHandling = new AtomicBoolean(false);
        crittercismImported = false;
        customConfig = new HashMap();
        initialized = new AtomicBoolean(false);
        recentCrashTimesBacking = new RecentCrashMap(this);
        // Keyed by a handled exception's message hash and holding the time it was recorded;
        // recordJavaException reads it to drop repeats, and the synchronized wrapper guards it
        // across threads.
        recentCrashTimes = Collections.synchronizedMap(recentCrashTimesBacking);
        crashListener = null;
        crashMonitor = null;
    }

    public static CrashReporterImpl getInstance()
    {
        return InstanceHolder.instance;
    }

    public static String getVersion()
    {
        return "v1.1.3";
    }

    public final String getGameCode()
    {
        return gameCode;
    }

    /**
     * Created lazily on the first call; later calls return the same object and ignore their
     * context.
     */
    public final CrashReportConfiguration getConfiguration(Context context)
    {
        if(configuration == null)
            configuration = new CrashReportConfiguration(context);
        return configuration;
    }

    public final void initialize(Context context, String gameCode, String facebookAppId, Object appStoreId)
    {
        // The flag is set before any check, so a second call is ignored even when the first
        // stopped on an empty gameCode below, and the initialized half of isCrashReportingEnabled
        // holds from here on.
        if(initialized.compareAndSet(false, true))
        {
            this.context = context;
            this.gameCode = gameCode;
            CrashLog.setTag("CrashReporter");
            CrashLog.setLevel(LogLevel.D);
            if(CrittercismBridge.isImported())
            {
                if(crittercism == null)
                    crittercism = CrittercismBridge.createConfig();
                crittercismImported = true;
                CrashLog.logInfo((new StringBuilder()).append("Crittercism SDK Imported").toString());
            } else
            {
                crittercismImported = false;
                CrashLog.logInfo((new StringBuilder()).append("Crittercism SDK Not Imported").toString());
            }
            if(TextUtils.isEmpty(gameCode))
            {
                CrashLog.logError((new StringBuilder()).append("gameCode is invaild. check your gamecode. CrashReport will not initialize.").toString());
                return;
            }
            AppEnvironment.INSTANCE.setGameCode(gameCode);
            CrashLog.logInfo((new StringBuilder()).append("Crash Report SDK Version : ").append("v1.1.3").toString());
            CrashLog.logInfo((new StringBuilder()).append("Crash Report Service : ").append("crashReport").append(", Service Version : ").append("Android_v1.1.3").append(", Zone : ").append("real").toString());
            // The remaining setup is left to the InitializeCallback handed to requestConstants;
            // nothing in this method creates directories or installs the handler.
            CrashReportUtils.requestConstants(context, "crashReport", "Android_v1.1.3", gameCode, "real", new InitializeCallback(this, facebookAppId, appStoreId));
        }
    }

    // Creates the report directories, starts the monitors and installs the exception handler.
    static void completeInitialization(CrashReporterImpl reporter)
    {
        Context context = reporter.context;
        String dirs[] = {
                "/dump_current", "/dump_last", "/bc_current", "/bc_last", "/load",
                "/network", "/ndk_crashes", "/console_current", "/console_last"
        };
        // Directories go under the app's files dir as /nmscrash plus each name. The first one
        // still missing after mkdirs logs a warning and ends the loop, so later ones are not
        // created, but setup carries on.
        for(String dir : dirs)
        {
            File file = new File(context.getFilesDir(), "/nmscrash" + dir);
            if(!file.exists())
                file.mkdirs();
            if(!file.exists())
            {
                CrashLog.logWarn("Application files directory does not exist! The application may not be installed correctly. Please try reinstalling, " + dir);
                break;
            }
        }
        BreadcrumbStore.INSTANCE.initialize(reporter.context);
        AppEnvironment.INSTANCE.init(reporter.context);
        // The socket factory is installed only when networklog_count parses to something other
        // than -1.
        if(reporter.isNetworkLogEnabled())
        {
            CrashReportUtils.installSocketFactory();
        }
        NetworkMonitor.initialize(reporter.context);
        AnrWatchDog watchdog = new AnrWatchDog();
        watchdog.setListener(new AnrListener(reporter));
        watchdog.start();
        // Activity lifecycle callbacks are registered on an Application, which an Activity context
        // supplies through getApplication; any other kind of context gets no system monitoring.
        if(16 <= Build.VERSION.SDK_INT)
        {
            if(reporter.context instanceof Activity)
            {
                ConnectivityLifecycleCallbacks monitor = new ConnectivityLifecycleCallbacks((Activity) reporter.context);
                ((Activity) reporter.context).getApplication().registerActivityLifecycleCallbacks(monitor);
            } else
            if(reporter.context instanceof Application)
            {
                ConnectivityLifecycleCallbacks monitor = new ConnectivityLifecycleCallbacks((Application) reporter.context);
                ((Application) reporter.context).registerActivityLifecycleCallbacks(monitor);
            } else
            {
                CrashLog.logDebug("context is not instance of Activity(Application). System Monitoring is not supported.");
            }
        } else
        {
            CrashLog.logDebug("API Level is less than 14. System Monitoring is not supported.");
        }
        // Dumps left in /dump_last are reported and cleared before the NDK support library is
        // installed.
        reporter.reportPreviousNdkCrash();
        if(!CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(reporter.context))
            CrashLog.logInfo("NMCrash NDK Report install fail");
        // The previous handler must be read before this object replaces it, so uncaughtException
        // can pass the crash on; in the other order defaultHandler would be this object and the
        // earlier handler would never run.
        reporter.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(reporter);
        ReportSender.INSTANCE.restore();
        ReportSender.INSTANCE.start();
        ReportSender.INSTANCE.send(null);
        // Uploads reports still in /dump_current, including unchecked Java crashes that
        // recordJavaException wrote without sending.
        reporter.sendCrashReports();
        Log.i("CrashReporter", "CrashReport SDK Initialize Success!");
    }

    // Falls back to the default Crittercism configuration when none is given.
    static void initializeCrittercism(CrashReporterImpl reporter, String appId, Object config)
    {
        if(config != null)
            CrittercismBridge.invoke(0, new Object[] { reporter.context, appId, config }, CrashSource.CRITTERCISM);
        else
            CrittercismBridge.invoke(0, new Object[] { reporter.context, appId, reporter.crittercism }, CrashSource.CRITTERCISM);
    }

    /**
     * Any file in /dump_last sets hasPreviousDump, including a lastCrash.stacktrace left by a Java
     * crash or an ANR. Only a file named native.stacktrace, in any letter case, becomes an NDK
     * report. Its first line is the title, so 'Native Crash Reason : SIGSEGV' gives 'SIGSEGV'. The
     * default title stays only when the split yields no lines.
     */
    final void reportPreviousNdkCrash()
    {
        String crashfiles[] = CrashReportUtils.listCrashFiles(context, "/dump_last");
        Arrays.sort(crashfiles);
        if(crashfiles == null || crashfiles.length == 0)
            return;
        hasPreviousDump = true;
        String files[] = crashfiles;
        int count = files.length;
        for(int k = 0; k < count; k++)
        {
            String crashfile = files[k];
            if(crashfile.equalsIgnoreCase("native.stacktrace"))
            {
                File f = new File(context.getFilesDir(), (new StringBuilder()).append("/nmscrash/").append("/dump_last/").append(crashfile).toString());
                String crashData = CrashReportUtils.readFileToString(f);
                // An unreadable dump ends the method before the cleanup loop, so every file in
                // /dump_last stays until a later start.
                if(crashData == null)
                    return;
                String ss[] = crashData.split("\n");
                String title = "Segmentation fault";
                if(ss != null && ss.length > 0)
                    if(ss[0].startsWith("Native Crash Reason : "))
                        title = ss[0].substring(22).trim();
                    else
                        title = ss[0].trim();
                StackTraceElement trace[] = {
                        new StackTraceElement("JNI", "", f.getPath(), 0)
                };
                Throwable t = new Throwable(title);
                t.setStackTrace(trace);
                recordJavaException(t, CrashType.NDK, true);
                // Only the first matching file is reported.
                break;
            }
        }

        // Every listed file is deleted, reported or not, so each dump is handled on one start
        // only.
        files = crashfiles;
        int i = files.length;
        for(int k1 = 0; k1 < i; k1++)
        {
            String crashfile = files[k1];
            CrashReportUtils.deleteCrashReport(context, "/dump_last", crashfile);
        }
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) 
    {
        CrashLog.logDebug("CrashReporterImpl.uncaughtException() Called: ");

        // crashHandling is never cleared, so a later uncaught exception on any thread returns here
        // without reaching the previous handler, and recordAnr stops writing from now on.
        if (!crashHandling.compareAndSet(false, true)) return;

        // Recording and notifying the listener come before the previous handler, since that
        // handler may end the process.
        recordJavaException(throwable, CrashType.JAVA_UNCHECKED, true);

        if (this.crashListener != null) {
            this.crashListener.onCrash();
        }

        flushCrashMonitor();

        if (this.defaultHandler != null)
            this.defaultHandler.uncaughtException(thread, throwable);
    }


    public final void flushCrashMonitor()
    {
        // Only a tracker in FILE mode is closed; in any other mode it is left running.
        if(crashMonitor != null && net.zalvovan.crash.impl.ConsoleMode.FILE == crashMonitor.getMode())
            crashMonitor.close();
    }

    /**
     * Shares its monitor with recordAnr and CrashSendCallback, so a report's write does not
     * overlap the callback's delete-and-send step. Returns true only when a non-fatal report was
     * written and sendCrashReports was started.
     */
    public final synchronized boolean recordJavaException(Throwable throwable, CrashType crashType, boolean force)
    {
        boolean isUsingNMCrash = isCrashReportingEnabled();
        CrashLog.logDebug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (!(isUsingNMCrash)){
            CrashLog.logDebug("CrashReporterImpl.handleException() Skip...");
            return false;
        }

        if (throwable != null) {
            CrashLog.logErrorWithThrowable("caught a " + throwable.getClass().getSimpleName() + " for " + this.context.getPackageName(), throwable, new Object[0]);
        }
        CrashLog.logDebug("Building report");

        // From here on a Unity unchecked exception is handled as a checked one: it is
        // deduplicated, coded 5, written only to /dump_current and sent at once.
        if (crashType == CrashType.UNITY_UNCHECKED) {
            crashType = CrashType.UNITY_CHECKED;
        }
        if (crashType == CrashType.JAVA_UNCHECKED)
            BreadcrumbStore.INSTANCE.leaveBreadcrumb("CRASH", BreadcrumbType.BREADCRUMB_CRASH);
        else if ((crashType == CrashType.JAVA_CHECKED) || (crashType == CrashType.UNITY_CHECKED)) {
            if (throwable != null) {
                BreadcrumbStore.INSTANCE.leaveBreadcrumb(throwable.getMessage(), BreadcrumbType.BREADCRUMB_HANDLED_EXCEPTION);
            }
            // A checked report with an empty message is dropped, and so is any message whose
            // hashCode is already in recentCrashTimes; how long an entry stays is up to
            // RecentCrashMap. Two different messages with equal hash codes count as one.
            if (TextUtils.isEmpty(throwable.getMessage()) || this.recentCrashTimes.get(Integer.valueOf(throwable.getMessage().hashCode())) != null) {
                return false;
            }
            this.recentCrashTimes.put(Integer.valueOf(throwable.getMessage().hashCode()), Long.valueOf(System.currentTimeMillis()));
        }

        Map data = new HashMap();
        CrashReportUtils.fillCrashData(this.context, data, crashType, throwable, null);
        data.put("type", CrashType.toCode(crashType));
        // The startup NDK report's single frame names the dump file, which the upload sends.
        if ((crashType == CrashType.NDK) && (throwable != null))
            data.put(ReportKey.NDK_DUMPDATA.name(), throwable.getStackTrace()[0].getFileName());
        // The class name must match exactly, so a subclass of OutOfMemoryError gets no TAG.
        if ((throwable != null) && ("java.lang.OutOfMemoryError".equals(throwable.getClass().getCanonicalName()))) {
            data.put(ReportKey.TAG.name(), Integer.toString(OomType.VM_OUT_OF_MEMORY.value));
        }

        String fileName = CrashReportUtils.createCrashFileName();

        CrashLog.logError("write file start");
        try {
            if ((crashType == CrashType.JAVA_UNCHECKED) || (crashType == CrashType.UNITY_UNCHECKED)) {
                CrashReportUtils.writeCrashReport(this.context, data, "/dump_current", fileName);
                CrashReportUtils.writeCrashReport(this.context, data, "/dump_last", "lastCrash.stacktrace");
            } else {
                CrashReportUtils.writeCrashReport(this.context, data, "/dump_current", fileName);
            }
        } catch (IOException ioException) {
            return false;
        }

        // An unchecked Java crash is left on disk and the method returns false;
        // completeInitialization's sendCrashReports uploads it on a later start.
        if (crashType != CrashType.JAVA_UNCHECKED) {
            sendCrashReports();

            return true;
        }

        return false;
    }



    /**
     * While an uncaught exception is being handled, ANRs are dropped and false is returned.
     * Otherwise the trace text goes into the report in place of a throwable, is written to both
     * /dump_current and /dump_last, and sending starts at once.
     */
    public final synchronized boolean recordAnr(String anrTrace, CrashType crashType, boolean force)
    {
        boolean isUsingNMCrash = isCrashReportingEnabled();
        CrashLog.logDebug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (!(isUsingNMCrash)){
            CrashLog.logDebug("CrashReporterImpl.handleException() Skip...");
            return false;
        }

        if (!this.crashHandling.get())
        {

            CrashLog.logDebug("Building report");
            BreadcrumbStore.INSTANCE.leaveBreadcrumb("ANR_OCCURRED", BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);

            Map data = new HashMap();
            CrashReportUtils.fillCrashData(this.context, data, crashType, null, anrTrace);
            data.put("type", CrashType.toCode(crashType));

            String fileName = CrashReportUtils.createCrashFileName();
            CrashLog.logDebug("write file start");
            try
            {
                CrashReportUtils.writeCrashReport(this.context, data, "/dump_current", fileName);
                CrashReportUtils.writeCrashReport(this.context, data, "/dump_last", "lastCrash.stacktrace");
            }
            catch (IOException ioException)
            {
                return false;
            }

            sendCrashReports();

            return true;
        }

        return false;
    }



    /**
     * The dump name is the last path segment, so '/a/b/123.dmp' gives NDK_DUMPNAME '123.dmp' while
     * NDK_DUMPDATA keeps the full path. Nothing is sent from here.
     */
    public final void recordNdkCrash(String dumpPath, int outOfMemoryFlag)
    {
        boolean isUsingNMCrash = isCrashReportingEnabled();
        CrashLog.logDebug("CrashReporterImpl.handleException() Called: isUsingNMCrash = " + isUsingNMCrash);
        if (!(isUsingNMCrash)){
            CrashLog.logDebug("CrashReporterImpl.handleException() Skip...");
            return;
        }


        CrashLog.logDebug("Building report");
        BreadcrumbStore.INSTANCE.leaveBreadcrumb("CRASH", BreadcrumbType.BREADCRUMB_CRASH);

        Map data = new HashMap();
        CrashReportUtils.fillCrashData(this.context, data, CrashType.NDK, null, null);
        data.put("type", CrashType.toCode(CrashType.NDK));

        String[] pathParts = dumpPath.split("/");
        String dumpName = pathParts[(pathParts.length - 1)];
        data.put(ReportKey.NDK_DUMPDATA.name(), dumpPath);
        data.put(ReportKey.NDK_DUMPNAME.name(), dumpName);

        // Any flag other than -1 marks the report as native out-of-memory.
        if (outOfMemoryFlag != -1) {
            data.put(ReportKey.TAG.name(), Integer.toString(OomType.NATIVE_OUT_OF_MEMORY.value));
        }

        try
        {
            CrashLog.logDebug("write file start");

            // The report is named by the current millisecond time. A write failure is swallowed
            // and also skips the monitor flush and the listener.
            String fileName = System.currentTimeMillis() + ".stacktrace";
            CrashReportUtils.writeCrashReport(this.context, data, "/dump_current", fileName);
            CrashReportUtils.writeCrashReport(this.context, data, "/dump_last", "lastCrash.stacktrace");

            flushCrashMonitor();

            if (this.crashListener != null) {
                this.crashListener.onCrash();
            }
        } catch (IOException ioException) {
        }
    }

    /**
     * Starts at most one upload per call: the lowest name left after sorting. The next file goes
     * out only when CrashSendCallback sees success, or the one other result code it checks,
     * deletes the file and calls back in here. A file that fails to load is deleted and the loop
     * picks again. An empty directory instead clears the previous NDK dump files.
     */
    final void sendCrashReports()
    {
        String fileName;
        Map data;
        while (true)
        {
            CrashLog.logDebug("CrashReporterImpl.sendCrashReport() Called");

            boolean isUsingNMCrash = isCrashReportingEnabled();
            if (!(isUsingNMCrash)){
                CrashLog.logDebug("CrashReporterImpl.sendCrashReport() is Skip...");
                return;
            }

            String[] crashFileNames = CrashReportUtils.listCrashFiles(this.context, "/dump_current");

            if ((crashFileNames == null) || (crashFileNames.length == 0)) {
                CrashReportNDKSupport.getInstance().deletePreviousDumpFiles(this.context);
                return;
            }

            Arrays.sort(crashFileNames);

            // Only the last three reports are kept.
            if ((crashFileNames != null) && (crashFileNames.length > 3)) {
                // With five files a to e, a and b are deleted, c is sent first, and d and e follow
                // through the callback chain.
                for (int i = 0; i < crashFileNames.length - 3; i++) {
                    CrashReportUtils.deleteCrashReport(this.context, "/dump_current", crashFileNames[i]);
                }
                crashFileNames = Arrays.copyOfRange(crashFileNames, crashFileNames.length - 3, crashFileNames.length);
            }

            fileName = crashFileNames[0];
            CrashLog.logInfo("Sending Crash Report file : " + fileName);

            data = CrashReportUtils.loadCrashReport(this.context, "/dump_current", fileName);
            if (data != null) {
                break;
            }
            CrashReportUtils.deleteCrashReport(this.context, "/dump_current", fileName);
        }

        CrashSendCallback sendCallback = new CrashSendCallback(this, fileName);
        CrashReportUtils.sendCrashReport(this.context, data, sendCallback);
    }

    /**
     * A missing key and an empty value both fall back to defaultValue.
     */
    public final String getCustomValue(String key, String defaultValue)
    {
        if (this.customConfig != null) {
            String value = this.customConfig.get(key);
            if (!TextUtils.isEmpty(value)) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    public final boolean isCrashReportingEnabled() {
        return (1 == getApiLevel()) && (this.initialized.get());
    }

    public final boolean isCrittercismActive()
    {
        return getApiLevel() == 2 && crittercismImported;
    }

    /**
     * A missing or non-numeric API entry gives -1, which turns off both isCrashReportingEnabled
     * and isCrittercismActive.
     */
    public final int getApiLevel() {
        String value = getCustomValue("API", "-1");
        int api = -1;
        try {
            api = Integer.parseInt(value);
        } catch (NumberFormatException ne) {
        }
        return api;
    }

    /**
     * For example '5' or '0' turns network logging on, while '-1', a missing key or 'abc' leave it
     * off.
     */
    final boolean isNetworkLogEnabled() {
        boolean isEnabled = false;
        String value = getCustomValue("networklog_count", "-1");
        try {
            isEnabled = Integer.parseInt(value) != -1;
        } catch (NumberFormatException ne) {
        }
        return isEnabled;
    }

    /**
     * Only the first tracker is kept and started; later calls are ignored, even with a different
     * tracker.
     */
    public final void startCrashMonitor(ConsoleTracker monitor) {
        if (this.crashMonitor == null) {
            this.crashMonitor = monitor;
            this.crashMonitor.start();
        }
    }

    public final void setUserKey(String text)
    {
        boolean isUsingNMCrash = isCrashReportingEnabled();
        // This branch and the bridge branch below can't both run, since one needs API level 1 and
        // the other level 2.
        if ((this.context != null) && (isUsingNMCrash)) {
            CrashReportConfiguration config = CrashReporter.getConfiguration(this.context);
            config.setUserKey(text);
        }

        if (isCrittercismActive())
            CrittercismBridge.invoke(5, new Object[] { text }, CrashSource.CRITTERCISM);
    }

    public final boolean hasPreviousCrashReport()
    {
        if (isCrashReportingEnabled()) {
            return hasPreviousDump;
        }
        if (isCrittercismActive()) {
            return ((Boolean)CrittercismBridge.invoke(1, new Object[0], CrashSource.CRITTERCISM)).booleanValue();
        }

        return false;
    }

    public final void setCrashListener(CrashReporter.OnCrashListener listenerImpl) {
        this.crashListener = listenerImpl;
    }

    public final synchronized void recordHandledException(Throwable throwable)
    {
        if (isCrashReportingEnabled()) {
            CrashReporterImpl reporter = InstanceHolder.instance;
            // Handled exceptions take the JAVA_CHECKED path, so a repeated message is reported
            // only once while recentCrashTimes holds it.
            reporter.recordJavaException(throwable, CrashType.JAVA_CHECKED, true);
        }
        if (isCrittercismActive())
            CrittercismBridge.invoke(2, new Object[] { throwable }, CrashSource.CRITTERCISM);
    }

    public final void logBreadcrumb(String text)
    {
        if ((isCrashReportingEnabled()) &&
                (!TextUtils.isEmpty(text))) {
            BreadcrumbStore.INSTANCE.leaveBreadcrumb(text, BreadcrumbType.BREADCRUMB_USER_DEFINED);
        }

        if (isCrittercismActive())
            CrittercismBridge.invoke(3, new Object[] { text }, CrashSource.CRITTERCISM);
    }

    public final void recordNetworkLog(String method, URL url, long latency, long bytesRead, long bytesSent, int responseCode, Exception error)
    {
        if ((isCrashReportingEnabled()) &&
                (this.initialized.get())) {
            ReportSender.INSTANCE.addNetworkLog(url.getProtocol(), url.getHost(), url.getPath(), method, responseCode, latency, bytesSent, bytesRead, error, "", "", NetworkMonitor.getNetworkInfo());
        }

        if (isCrittercismActive())
            CrittercismBridge.invoke(4, new Object[] { method, url, Long.valueOf(latency), Long.valueOf(bytesSent), Long.valueOf(bytesRead), Integer.valueOf(responseCode), error }, CrashSource.CRITTERCISM);
    }

    /**
     * Custom data goes only to the bridge; with API level 1 this call does nothing.
     */
    public final void sendCustomData(JSONObject custom)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(6, new Object[] { custom }, CrashSource.CRITTERCISM);
    }

    public final boolean isCrittercismOptedOut()
    {
        if (isCrittercismActive()) {
            return ((Boolean)CrittercismBridge.invoke(7, new Object[0], CrashSource.CRITTERCISM)).booleanValue();
        }
        return false;
    }

    public final void setOptOutStatus(boolean optOutStatus) {
        if (isCrittercismActive())
            CrittercismBridge.invoke(8, new Object[] { Boolean.valueOf(optOutStatus) }, CrashSource.CRITTERCISM);
    }

    public final void beginCrittercismTransaction(String name)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(9, new Object[] { name }, CrashSource.CRITTERCISM);
    }

    public final void endCrittercismTransaction(String name)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(10, new Object[] { name }, CrashSource.CRITTERCISM);
    }

    public final void failCrittercismTransaction(String name)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(11, new Object[] { name }, CrashSource.CRITTERCISM);
    }

    /**
     * Returns 0 when the bridge is not active.
     */
    public final int getCrittercismTransactionValue(String name)
    {
        if (isCrittercismActive()) {
            return ((Integer)CrittercismBridge.invoke(12, new Object[] { name }, CrashSource.CRITTERCISM)).intValue();
        }

        return 0;
    }

    public final void setCrittercismTransactionValue(String name, int value)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(13, new Object[] { name, Integer.valueOf(value) }, CrashSource.CRITTERCISM);
    }

    public final void setLocation(Location location)
    {
        if (isCrittercismActive())
            CrittercismBridge.invoke(14, new Object[] { location }, CrashSource.CRITTERCISM);
    }

    private String gameCode;
    Context context;
    private CrashReportConfiguration configuration;
    Thread.UncaughtExceptionHandler defaultHandler;
    Object crittercism;
    /**
     * Set by reportPreviousNdkCrash when /dump_last held any file at startup, and read by
     * hasPreviousCrashReport.
     */
    private boolean hasPreviousDump;
    /**
     * Set once by the first uncaughtException and never cleared.
     */
    private AtomicBoolean crashHandling;
    private boolean crittercismImported;
    /**
     * Read for the API and networklog_count keys, and empty when constructed.
     */
    Map<String, String> customConfig;
    AtomicBoolean initialized;
    private Map<Integer, Long> recentCrashTimesBacking;
    private Map<Integer, Long> recentCrashTimes;
    private CrashReporter.OnCrashListener crashListener;
    /**
     * Set once by startCrashMonitor and closed by flushCrashMonitor in FILE mode.
     */
    private ConsoleTracker crashMonitor;
}
