/*
 * Runs the crash reporter end to end under Robolectric against a local CrashServiceServer that
 * answers constants requests and collects crash reports, network logs and console logs. setUp
 * gives the server constants for GAME, points the "crash.constantsUrl" metadata at it, posts a
 * battery broadcast and builds SRNativeActivity; newProcess resets the singleton's state before
 * and after each test so each one starts as a fresh process would. Most tests start the reporter
 * through CrashReportUnityPlugin, wait with waitFor until it is the default uncaught-exception
 * handler, then check the reports the server received, grouped by their "type" field, and the
 * files under filesDir/nmscrash. The native-crash test runs NativeChild in a separate JVM, whose
 * tests run in name order and end by aborting that process.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.crittercism.app.Crittercism;
import com.unity3d.player.UnityPlayer;
import com.zalvovan.mherosgb.SRNativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfiguration;
import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CrashServiceServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest
{
    /**
     * Game code that setUp gives constants for; other codes used here ("UNKNOWN", "BRIDGE") get
     * other or no constants.
     */
    private static final String GAME = "MHEROS";
    private CrashServiceServer server;
    private ActivityController<SRNativeActivity> controller;
    private Activity activity;
    private Thread.UncaughtExceptionHandler previousHandler;
    private final CrashReporterImpl reporter = CrashReporterImpl.getInstance();

    @Before
    public void setUp() throws Exception
    {
        server = new CrashServiceServer();
        // With API "1" for GAME, checkAPI returns 1 once the reporter has started.
        server.setConstant(GAME, "API", "1");
        server.setConstant(GAME, "networklog_count", "-1");
        server.setConstant(GAME, "report_url", server.url("/report"));
        server.setConstant(GAME, "networklog_url", server.url("/network"));
        setting("crash.constantsUrl", server.url("/v2/commonCs/getKey"));
        Context app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast with level 80 of scale 100 is what makes a report's "battery"
        // field "80".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        controller = Robolectric.buildActivity(SRNativeActivity.class).setup();
        activity = UnityPlayer.currentActivity;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // If an earlier test left the reporter installed, the handler saved for restoring becomes
        // the reporter's own previous handler, so tearDown never reinstalls the reporter as the
        // default.
        if (previousHandler == reporter)
            Thread.setDefaultUncaughtExceptionHandler(previousHandler = reporter.defaultHandler);
        newProcess();
    }

    /** The reporter is a process-wide singleton: each test (and whatever runs after) gets it new. */
    private void newProcess() throws Exception
    {
        // Private fields are reset by reflection, each with a new object, so no flag carries over
        // from an earlier test in the same JVM.
        reporter.initialized.set(false);
        reporter.customConfig.clear();
        set(reporter, "crashHandling", new AtomicBoolean(false));
        set(reporter, "hasPreviousDump", false);
        set(BreadcrumbStore.INSTANCE, "enabled", new AtomicBoolean(true));
    }

    @After
    public void tearDown() throws Exception
    {
        newProcess();
        // Interrupts each AnrWatchDog thread still running, so no watchdog from this test keeps
        // running into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet())
        {
            if (thread instanceof AnrWatchDog)
                thread.interrupt();
        }
        // Restored after newProcess, so the reporter is no longer the default handler once the
        // test ends.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        server.stop();
    }

    /**
     * Values go into the application's metadata Bundle as strings, which is created first if the
     * application has none.
     */
    private static void setting(String key, String value)
    {
        Context c = RuntimeEnvironment.getApplication();
        if (c.getApplicationInfo().metaData == null)
            c.getApplicationInfo().metaData = new Bundle();
        c.getApplicationInfo().metaData.putString(key, value);
    }

    private static void set(Object target, String name, Object value) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so the field must be declared
        // there and not in a superclass, or NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * Polls about every 20 ms for up to 30 seconds, idling the main looper each round so work the
     * reporter posts to the main thread can run; the condition is checked once before any idling.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Unity's start: version, backend, then initialize; waits until the handler is installed. */
    private void startReporter(String backend)
    {
        // Version and backend are set before initialize; the reports and configuration checked
        // later carry these values.
        CrashReportUnityPlugin.setUnityVersion(activity, "2019.4.1f1");
        CrashReportUnityPlugin.setUnityScriptingBackend(activity, backend);
        CrashReportUnityPlugin.initialize(activity, GAME);
    }

    private void started() throws Exception
    {
        // Being the default uncaught-exception handler is used as the sign that initialization has
        // finished.
        waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() == reporter);
    }

    private List<JSONObject> reports(String type) throws Exception
    {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Scans under the server's monitor; getString throws a JSONException for a report without
        // a "type".
        synchronized (server)
        {
            for (JSONObject report : server.reports)
            {
                if (report.getString("type").equals(type))
                    found.add(report);
            }
        }
        return found;
    }

    private File dir(String name)
    {
        // All reporter directories are under filesDir/nmscrash, for example
        // filesDir/nmscrash/dump_current.
        return new File(activity.getFilesDir(), "nmscrash/" + name);
    }

    @Test
    public void initializeSwitchesReporterOn() throws Exception
    {
        startReporter("mono");
        started();
        assertEquals(1, CrashReportUnityPlugin.checkAPI());
        assertEquals("v1.1.3", CrashReporter.getVersion());
        for (String name : new String[] { "dump_current", "dump_last", "bc_current", "bc_last", "ndk_crashes", "console_current" })
            assertTrue(name, dir(name).isDirectory());
        CrashReportConfiguration config = CrashReporter.getConfiguration(activity);
        assertFalse(config.isNDKSupport());
        assertEquals("mono", config.getUnityScriptingBackend());
        // The deprecated flags stay fixed whatever is set.
        config.setLogging(true);
        config.setCrashReportImmediately(false);
        assertFalse(config.isLogging());
        assertTrue(config.isCrashReportImmediately());
        // The server records each constants answer as "<code> <game>"; a first start of GAME is
        // answered with code 0.
        assertEquals("[0 " + GAME + "]", server.constantsAnswers.toString());
        assertTrue(Thread.getAllStackTraces().keySet().toString().contains("|ANR-WatchDog|"));
    }

    @Test
    public void reporterStaysOffWithoutGameCodeOrConstants() throws Exception
    {
        // An empty game code never asks the server, and checkAPI stays at -1.
        CrashReportUnityPlugin.initialize(activity, "");
        Thread.sleep(300);
        assertTrue(server.constantsAnswers.isEmpty());
        assertEquals(-1, CrashReportUnityPlugin.checkAPI());

        // Clearing the flag lets initialize run again in the same test.
        reporter.initialized.set(false);
        // The server answers an unknown game with code 1, and the reporter still stays off.
        CrashReportUnityPlugin.initialize(activity, "UNKNOWN");
        waitFor(() -> !server.constantsAnswers.isEmpty());
        Thread.sleep(300);
        assertEquals("[1 UNKNOWN]", server.constantsAnswers.toString());
        assertEquals(-1, CrashReportUnityPlugin.checkAPI());

        reporter.initialized.set(false);
        // With the server stopped no constants arrive, so no dump directory is made and a handled
        // exception writes nothing.
        server.stop();
        CrashReportUnityPlugin.initialize(activity, GAME);
        Thread.sleep(1000);
        assertEquals(-1, CrashReportUnityPlugin.checkAPI());
        assertFalse(dir("dump_current").exists());
        CrashReporter.logHandledException(new IllegalStateException("while off"));
        assertFalse(dir("dump_current").exists());
    }

    @Test
    public void handledExceptionIsSentOnceWithBreadcrumbsAndDeviceFields() throws Exception
    {
        startReporter("mono");
        started();
        CrashReportUnityPlugin.leaveBreadcrumb("opened shop");
        CrashReportUnityPlugin.setUserKey("user-7");
        // Pausing the activity adds the "onPause State" breadcrumb that the report must contain.
        controller.pause();
        CrashReporter.logHandledException(new IllegalStateException("bad state"));
        // The same exception is logged through both entry points, yet exactly one type 2 report
        // must arrive, still one after a further 300 ms.
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("bad state"));
        waitFor(() -> reports("2").size() == 1);
        Thread.sleep(300);
        assertEquals(1, reports("2").size());
        JSONObject report = reports("2").get(0);
        assertEquals(GAME, report.getString("gameCd"));
        assertEquals("user-7", report.getString("userKey"));
        assertEquals("user-7", CrashReporter.getConfiguration(activity).getUserKey());
        assertEquals("2019.4.1f1", report.getString("unityVersion"));
        assertEquals("80", report.getString("battery"));
        assertEquals("KR", report.getJSONObject("userInfo").getString("geo"));
        assertTrue(report.getString("exceptionName").startsWith("java.lang.IllegalStateException: bad state"));
        String crumbs = report.getJSONArray("breadcrumbs").toString();
        assertTrue(crumbs, crumbs.contains("session_start") && crumbs.contains("opened shop")
                && crumbs.contains("onPause State") && crumbs.contains("bad state"));
        // A report file is deleted from dump_current once it is uploaded.
        waitFor(() -> dir("dump_current").list().length == 0);
    }

    @Test
    public void unityExceptionsAreSentAsType5() throws Exception
    {
        startReporter("mono");
        started();
        String[] classes = { "Shop", "Game" };
        String[] methods = { "Buy", "Update" };
        String[] files = { "Shop.cs", "Game.cs" };
        int[] lines = { 12, 40 };
        // Five calls are accepted and sent as type 5; array entries at one index form one frame,
        // for example Shop, Buy, Shop.cs, 12 becomes "at Shop.Buy(Shop.cs:12)".
        CrashReportUnityPlugin._logCrashException(new RuntimeException("unity throwable"));
        CrashReportUnityPlugin._logCrashException("unity crash arrays", "NullReferenceException", classes, methods, files, lines);
        CrashReportUnityPlugin._logCrashException("unity crash text", "IndexOutOfRangeException", "Shop.Buy () (at Shop.cs:12)\nGame.Update ()");
        // A handled exception is accepted with only class names and null methods, files and lines.
        CrashReportUnityPlugin._logHandledException("unity handled arrays", "ArgumentException", classes, null, null, null);
        CrashReportUnityPlugin._logHandledException("unity handled text", "FormatException", "Game.Update ()");
        // Arrays of different lengths are refused.
        CrashReportUnityPlugin._logCrashException("refused", "X", classes, methods, files, new int[1]);
        waitFor(() -> reports("5").size() == 5);
        String names = "";
        for (JSONObject report : reports("5"))
            names += report.getString("exceptionName") + "|" + report.getString("exceptionDetail") + "\n";
        assertTrue(names, names.contains("NullReferenceException: unity crash arrays:\nat Shop.Buy(Shop.cs:12)"));
        assertTrue(names, names.contains("IndexOutOfRangeException: unity crash text:\nShop.Buy () (at Shop.cs:12)"));
        assertTrue(names, names.contains("ArgumentException: unity handled arrays"));
        assertFalse(names, names.contains("refused"));
    }

    @Test
    public void blockedMainThreadIsReportedAsAnr() throws Exception
    {
        startReporter("mono");
        started();
        // The main looper is not run from here on, so the watchdog's tick goes unanswered.
        long end = System.currentTimeMillis() + 40000;
        while (reports("6").isEmpty() && System.currentTimeMillis() < end)
            Thread.sleep(100);
        JSONObject anr = reports("6").get(0);
        assertTrue(anr.getString("exceptionDetail").startsWith("Application Not Responding\n\nThread 1:\nThread Name : "));
        assertTrue(anr.getJSONArray("breadcrumbs").toString().contains("ANR_OCCURRED"));
        // An ANR leaves lastCrash.stacktrace in dump_last but does not count as a crash on last
        // load.
        assertFalse(CrashReporter.didCrashOnLastLoad());
        assertEquals("[lastCrash.stacktrace]", java.util.Arrays.toString(dir("dump_last").list()));
    }

    @Test
    public void uncaughtCrashIsKeptAndUploadedAtNextStart() throws Exception
    {
        startReporter("mono");
        started();
        // A one-element array lets the anonymous listener set a flag the test can read.
        final boolean[] told = { false };
        CrashReporter.setOnCrashListener(new CrashReporter.OnCrashListener()
        {
            @Override
            public void onCrash()
            {
                told[0] = true;
            }
        });
        Thread game = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                throw new IllegalArgumentException("crash in game thread");
            }
        });
        game.start();
        // Joining ensures the reporter's handler has run on the game thread before the assertions.
        game.join();
        assertTrue(told[0]);
        // The crash is kept in dump_current with a copy in dump_last, and nothing of type 1 is
        // sent in the crashing session.
        assertEquals(1, dir("dump_current").list().length);
        assertTrue(new File(dir("dump_last"), "lastCrash.stacktrace").exists());
        Thread.sleep(300);
        assertTrue(reports("1").isEmpty());

        // Next start: the stored constants are unchanged (resCode 2), the crash is uploaded.
        reporter.initialized.set(false);
        reporter.customConfig.clear();
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        startReporter("mono");
        started();
        waitFor(() -> reports("1").size() == 1);
        assertTrue(reports("1").get(0).getString("exceptionName").startsWith("java.lang.IllegalArgumentException: crash in game thread"));
        // The second constants answer has code 2, after the first start's code 0.
        assertEquals("[0 " + GAME + ", 2 " + GAME + "]", server.constantsAnswers.toString());
        assertTrue(CrashReporter.didCrashOnLastLoad());
        waitFor(() -> dir("dump_current").list().length == 0);
    }

    @Test
    public void onlyTheNewestThreeReportsAreSent() throws Exception
    {
        dir("dump_current").mkdirs();
        // Writes reports 1001 to 1005.stacktrace before the reporter starts, each naming its
        // number in the stack trace.
        for (int i = 1; i <= 5; i++)
        {
            Map<String, String> data = new HashMap<String, String>();
            data.put("type", "2");
            data.put(ReportKey.STACK_TRACE.name(), "java.lang.Exception: old " + i + "\n\tat A.b(A.java:1)\n");
            CrashReportUtils.writeCrashReport(activity, data, "/dump_current", "100" + i + ".stacktrace");
        }
        startReporter("mono");
        started();
        waitFor(() -> reports("2").size() == 3 && dir("dump_current").list().length == 0);
        String sent = "";
        for (JSONObject report : reports("2"))
            sent += report.getString("exceptionName").substring(21, 26);
        assertEquals("old 3old 4old 5", sent);
    }

    @Test
    public void reportFileEscapesRoundTrip() throws Exception
    {
        dir("dump_current").mkdirs();
        Map<String, String> data = new HashMap<String, String>();
        // Key and value hold separators, a leading space, newline, tab, '#', '!', a backslash and
        // non-ASCII text, and a second entry has an empty value; loading must return an equal map.
        data.put("key with = and : ", " leading space\nline 2\t#tab! \\ back \u00e9\u4e2d");
        data.put("empty", "");
        CrashReportUtils.writeCrashReport(activity, data, "/dump_current", "1.stacktrace");
        assertEquals(data, CrashReportUtils.loadCrashReport(activity, "/dump_current", "1.stacktrace"));
        // Loading leaves no descriptor open on the report.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith("/dump_current/1.stacktrace"));
    }

    @Test
    public void breadcrumbsBelongToTheirSession() throws Exception
    {
        dir("bc_current").mkdirs();
        dir("bc_last").mkdirs();
        BreadcrumbStore store = BreadcrumbStore.INSTANCE;
        store.initialize(activity);
        store.leaveBreadcrumb("old session", BreadcrumbType.BREADCRUMB_USER_DEFINED);
        // Waiting over a second before initializing again gives the store a second session, whose
        // breadcrumbs must not include the first one's.
        Thread.sleep(1100);
        store.initialize(activity);
        for (int i = 0; i < 3; i++)
            store.leaveBreadcrumb("tap", BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
        for (int i = 0; i < 2; i++)
            store.leaveBreadcrumb("50% off", BreadcrumbType.BREADCRUMB_SYSTEM_EVENT);
        String current = store.getBreadcrumbs(BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
        assertFalse(current.contains("old session"));
        assertTrue(current, current.contains("\"tap : occurred 3 times\"") && !current.contains("\"tap\""));
        assertTrue(current, current.contains("\"50% off : occurred 2 times\""));
        // The two initializes leave two files in bc_last, which clearLast removes.
        assertEquals(2, dir("bc_last").list().length);
        store.clearLast();
        assertEquals(0, dir("bc_last").list().length);
    }

    @Test
    public void bridgeCallsReachTheSdkWithApi2() throws Exception
    {
        // With API "2" for BRIDGE, initializing with an app id forwards the calls to Crittercism
        // and none reach the crash server.
        server.setConstant("BRIDGE", "API", "2");
        CrashReportUnityPlugin.initialize(activity, "BRIDGE", "app-42");
        waitFor(() -> "app-42".equals(Crittercism.appId));
        assertEquals(2, CrashReportUnityPlugin.checkAPI());
        CrashReportUnityPlugin.setMetadata(new JSONObject().put("level", 3));
        CrashReportUnityPlugin.setOptOutStatus(true);
        CrashReportUnityPlugin.beginTransaction("buy");
        CrashReportUnityPlugin.failTransaction("buy");
        CrashReportUnityPlugin.setTransactionValue("buy", 300);
        Location where = new Location("gps");
        where.setLatitude(37.5);
        where.setLongitude(127.0);
        CrashReportUnityPlugin.updateLocation(where);
        CrashReportUnityPlugin.setUserKey("bridge-user");
        CrashReportUnityPlugin.leaveBreadcrumb("bridge crumb");
        CrashReportUnityPlugin.logHandledException(new RuntimeException("bridge handled"));
        CrashReporter.logNetworkRequest("GET", new URL("http://example.org/a"), 30, 100, 20, 404, null);
        CrashReportUnityPlugin._logHandledException("u", "T", new String[] { "C" }, new String[] { "m" }, new String[] { "f" }, new int[] { 1 });
        assertTrue(CrashReportUnityPlugin.getOptOutStatus());
        assertEquals(300, CrashReportUnityPlugin.getTransactionValue("buy"));
        assertFalse(CrashReporter.didCrashOnLastLoad());
        assertEquals("failed", Crittercism.transactions.get("buy"));
        assertEquals(3, Crittercism.metadata.getInt("level"));
        // Only the calls from initialize on are compared, with the setMetadata entry taken out of
        // the string; the transaction calls add no entry to this list.
        assertEquals("[initialize:app-42, setOptOutStatus:true, updateLocation:37.5,127.0, setUsername:bridge-user, "
                + "leaveBreadcrumb:bridge crumb, logHandledException:bridge handled, logNetworkRequest:GET http://example.org/a 404, "
                + "_logHandledException:T u 1]", Crittercism.calls.subList(Crittercism.calls.indexOf("initialize:app-42"), Crittercism.calls.size()).toString().replace("setMetadata:{\"level\":3}, ", ""));
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void networkLogsAreUploadedWhenTheNetworkComesBack() throws Exception
    {
        startReporter("mono");
        started();
        // The request is logged to the network directory first; the connectivity broadcast with
        // Wi-Fi connected sends it as one log.
        CrashReporter.logNetworkRequest("POST", new URL("https://api.example.org/buy"), 120, 2048, 512, 200, null);
        assertEquals(1, dir("network").list().length);
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> server.networkLogs.size() == 1);
        JSONObject log = server.networkLogs.get(0);
        assertEquals("api.example.org /buy POST 200 120", log.getString("host") + " " + log.getString("path") + " "
                + log.getString("method") + " " + log.getInt("status") + " " + log.getLong("latency"));
        waitFor(() -> dir("network").list().length == 0);
        String crumbs = BreadcrumbStore.INSTANCE.getBreadcrumbs(BreadcrumbSource.CURRENT_SESSION_BREADCRUMB);
        // The broadcast and the request also leave breadcrumbs, the request as an array of method,
        // URL, status and latency.
        assertTrue(crumbs, crumbs.contains("Network State Changed : wifi") && crumbs.contains("[\"POST\",\"https:\\/\\/api.example.org\\/buy\",200,120]"));
    }

    @Test
    public void consoleFileOfAnEarlierSessionIsUploaded() throws Exception
    {
        server.setConstant(GAME, "console_mode", "file");
        server.setConstant(GAME, "console_key", "ck1");
        server.setConstant(GAME, "log_server", server.url("/console"));
        dir("console_current").mkdirs();
        // A console file from an earlier session (start 1000) is in place before the reporter
        // starts.
        CrashReportUtils.writeStringToFile(new File(dir("console_current"), "1000.console"), "I/Game: started\nE/Game: failed\n");
        // The user key set here becomes the last part of the upload path, after the console key
        // and "android".
        CrashReporter.getConfiguration(activity).setUserKey("console-user");
        startReporter("mono");
        started();
        waitFor(() -> server.consoleLogs.size() == 1);
        assertEquals("{/console/ck1/android/console-user=I/Game: started\nE/Game: failed\n}", server.consoleLogs.toString());
        waitFor(() -> !new File(dir("console_current"), "1000.console").exists());
        // This session's console file is open for the tracker that the constants started.
        assertTrue(new File(dir("console_current"), AppEnvironment.INSTANCE.getSessionStart() + ".console").exists());
        // A realtime target whose port is not a number leaves tracking off.
        assertEquals(ConsoleMode.DISABLE, new ConsoleTracker(ConsoleMode.REALTIME, "localhost:port").getMode());
    }

    @Test
    public void nativeCrashInAChildProcessIsUploadedAtNextStart() throws Exception
    {
        File files = activity.getFilesDir();
        String home = System.getProperty("java.home");
        // The child JVM gets the same class path and runs NativeChild through JUnitCore, with the
        // files directory and constants URL passed as system properties.
        ProcessBuilder builder = new ProcessBuilder(home + "/bin/java", "-Drobolectric.usePreinstrumentedJars=false",
                "-Dcrash.files=" + files, "-Dcrash.server=" + server.url("/v2/commonCs/getKey"),
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", NativeChild.class.getName());
        // HotSpot keeps its own use of SIGSEGV first, as Android's signal chain does for ART.
        builder.environment().put("LD_PRELOAD", home + "/lib/libjsig.so");
        Process child = builder.redirectErrorStream(true).redirectOutput(new File(files, "child.log")).start();
        // Up to 300 seconds are allowed; the expected exit value 134 is 128 plus signal 6
        // (SIGABRT), with the child's log as the failure message.
        assertTrue(child.waitFor(300, TimeUnit.SECONDS));
        assertEquals(CrashReportUtils.readFileToString(new File(files, "child.log")), 128 + 6, child.exitValue());
        // Installed from the assets here; in "branches" a broken copy was replaced, then kept as it was.
        long installed = new File(dir("lib"), "libnmscrash64-v2.so").length();
        assertTrue(installed > 1000);
        // The "branches" copy is one byte longer than the installed one, the byte the child
        // appended and the second install kept.
        assertEquals(installed + 1, new File(files, "branches/nmscrash/lib/libnmscrash64-v2.so").length());
        assertEquals(1, dir("ndk_crashes").list().length);
        // The child left one NDK crash file and a native stack trace in dump_last before it died.
        assertTrue(CrashReportUtils.readFileToString(new File(dir("dump_last"), "native.stacktrace")).startsWith("Native Crash Reason : SIGABRT\n"));
        startReporter("mono");
        started();
        // The child's own callback wrote a report (with its CRASH breadcrumb) before it died.
        waitFor(() -> reports("3").toString().contains("\"CRASH\"") && dir("dump_current").list().length == 0);
        for (JSONObject report : reports("3"))
            assertTrue(new String(Base64.decode(report.getString("ndkDump"), 0)).startsWith("Native Crash Reason : SIGABRT\n"));
        assertTrue(CrashReporter.didCrashOnLastLoad());
    }

    /** Runs in the child JVM only: the library's install branches, then a start with NDK on and an abort. */
    @RunWith(RobolectricTestRunner.class)
    @FixMethodOrder(MethodSorters.NAME_ASCENDING)
    public static class NativeChild
    {
        /**
         * Falls back to the working directory when the property is not set.
         */
        private final File files = new File(System.getProperty("crash.files", "."));

        /**
         * The wrapper returns the given directory as its files directory, so each child test works
         * in its own tree under files.
         */
        private static Context filesIn(final File dir)
        {
            return new ContextWrapper(RuntimeEnvironment.getApplication())
            {
                @Override
                public File getFilesDir()
                {
                    return dir;
                }
            };
        }

        @Test
        public void a_brokenCopyFallsBackAndAnInstalledOneIsKept() throws Exception
        {
            // Junk in the library's place is replaced by a real library of over 1000 bytes; after
            // one byte is appended, a second install leaves the file as it is.
            Context c = filesIn(new File(files, "branches"));
            CrashReporter.getConfiguration(c).setNDKSupport(true);
            File lib = new File(c.getFilesDir(), "nmscrash/lib/libnmscrash64-v2.so");
            lib.getParentFile().mkdirs();
            CrashReportUtils.writeStringToFile(lib, "not a library");
            assertTrue(CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(c));
            long size = lib.length();
            assertTrue(size > 1000);
            FileOutputStream out = new FileOutputStream(lib, true);
            out.write(0);
            out.close();
            assertTrue(CrashReportNDKSupport.getInstance().installAndLoadCrashReportNDK(c));
            assertEquals(size + 1, lib.length());
        }

        @Test
        public void b_startWithNdkThenAbort() throws Exception
        {
            // The constants URL comes from the parent through a system property, since this JVM
            // has its own metadata.
            setting("crash.constantsUrl", System.getProperty("crash.server"));
            Context c = filesIn(files);
            // Broadcast with no extras, so a battery reading is present without a level.
            c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
            // Backend "il2cpp" together with NDK support turned on; the parent then expects type 3
            // reports with a native dump.
            CrashReportUnityPlugin.setUnityScriptingBackend(c, "il2cpp");
            CrashReportUnityPlugin.initialize(c, GAME);
            waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() == CrashReporterImpl.getInstance());
            // The abort reaches this thread while it waits in native code, as an abort in a JNI call would:
            // a signal sent to the process could land inside the VM's own code, which the callback re-enters.
            String thread = new File("/proc/thread-self").getCanonicalFile().getName();
            Runtime.getRuntime().exec(new String[] { "sh", "-c", "sleep 2; kill -ABRT " + thread }).getInputStream().read();
            // Keeps the process alive well past the two-second delay, so the abort ends it first.
            Thread.sleep(60000);
        }
    }
}
