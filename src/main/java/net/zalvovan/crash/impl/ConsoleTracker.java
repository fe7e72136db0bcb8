/*
 * Captures the device log by running logcat on its own thread and forwards each line according to
 * the mode chosen at construction. REALTIME sends lines as UDP datagrams to a host:port target,
 * and FILE appends them to a per-session file. A setup failure leaves the mode DISABLE, and run()
 * then does nothing. Any mode other than DISABLE also turns on CrashLog and, through reflection,
 * the SDK's own logging. In FILE mode close() must be called to flush buffered lines to disk.
 */
package net.zalvovan.crash.impl;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONArray;

final class ConsoleTracker extends Thread
{
    /**
     * Used both as the BufferedWriter size for the console file and as the BufferedReader size for
     * logcat output.
     */
    private static final int bufferSize = CrashReportUtils.getBlockSize();

    private ConsoleMode mode;
    private String host;
    private int port;
    private File consoleFile;
    private FileWriter fileWriter;
    private BufferedWriter bufferedWriter;

    ConsoleTracker(ConsoleMode consoleMode, String target)
    {
        super();

        if (consoleMode == ConsoleMode.REALTIME)
        {
            try
            {
                // The target must split on ":" into exactly two parts. "host:80" works, while
                // "a:b:c" or a missing colon throws and leaves the mode DISABLE, as does a
                // non-numeric port.
                String[] vals = target.split(":");
                if (vals == null || 2 != vals.length)
                {
                    throw new IOException();
                }
                host = vals[0];
                port = Integer.parseInt(vals[1]);
                mode = consoleMode;
            }
            catch (IOException ex)
            {
                mode = ConsoleMode.DISABLE;
            }
            catch (NumberFormatException ex)
            {
                mode = ConsoleMode.DISABLE;
            }
        }
        else if (consoleMode == ConsoleMode.FILE)
        {
            try
            {
                // Named after the session start, so each session gets its own file. FileWriter
                // opens it in append mode, so a reused name adds to the end of the existing file.
                String filePath = "/nmscrash/console_current/" + AppEnvironment.INSTANCE.getSessionStart() + ".console";
                consoleFile = new File(AppEnvironment.INSTANCE.getContext().getFilesDir(), filePath);
                fileWriter = new FileWriter(consoleFile, true);
                bufferedWriter = new BufferedWriter(fileWriter, bufferSize);
                mode = consoleMode;
            }
            catch (IOException ex)
            {
                mode = ConsoleMode.DISABLE;
            }
        }
        else
        {
            mode = ConsoleMode.DISABLE;
        }

        if (mode != ConsoleMode.DISABLE)
        {
            // UserLog를 활성화 합니다.
            CrashLog.setEnabled(true);

            // SDK UserLog 설정 (리플렉션)
            Exception logEnableException = null;
            try
            {
                // Calls setUseLog(true) on the SDK configuration class through reflection, passing
                // the Class object as receiver. Any lookup or invocation failure is caught, logged
                // once, and otherwise leaves tracking running.
                Class<?> zalvovanConfiguration = Class.forName("com.zalvovan.Configuration");
                Method method = zalvovanConfiguration.getDeclaredMethod("setUseLog", new Class[]{boolean.class});
                if (null != method)
                {
                    method.setAccessible(true);
                    method.invoke(zalvovanConfiguration,new Object[] {true});
                }
            }
            catch (ClassNotFoundException ex)
            {
                logEnableException = ex;
            }
            catch (NoSuchMethodException ex)
            {
                logEnableException = ex;
            }
            catch (IllegalAccessException ex)
            {
                logEnableException = ex;
            }
            catch (IllegalArgumentException ex)
            {
                logEnableException = ex;
            }
            catch (InvocationTargetException ex)
            {
                logEnableException = ex;
            }

            if (null != logEnableException)
            {
                CrashLog.logError("ZalvovanS Log Enable Failed");
            }
        }
    }

    public void run()
    {
        this.setName("|Console-Tracker|");

        if (mode != ConsoleMode.DISABLE)
        {
            Process process = null;
            try
            {
                // Runs "logcat -v time" with stderr merged into stdout, so error output arrives in
                // the same line stream. readLine blocks until logcat prints, and the loop ends
                // only when the stream closes or a read fails.
                ProcessBuilder processBuilder = new ProcessBuilder("logcat", "-v", "time");
                process = processBuilder.redirectErrorStream(true).start();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), bufferSize);
                String line = null;
                while ((line = bufferedReader.readLine()) != null)
                {
                    if (mode == ConsoleMode.REALTIME)
                    {
                        if (!TextUtils.isEmpty(line))
                        {
                            DatagramSocket clientSocket = null;
                            try
                            {
                                // A new socket and a fresh host lookup are made for every line and
                                // closed in finally, so one failed send loses only that line.
                                clientSocket = new DatagramSocket();

                                // Each datagram carries the gzip-compressed JSON text of
                                // [deviceId, "android", osVersion, line].
                                JSONArray row = new JSONArray();
                                row.put(AppEnvironment.INSTANCE.getDeviceId());
                                row.put("android");
                                row.put(AppEnvironment.INSTANCE.getOsVersion());
                                row.put(line);

                                byte[] compressed = CrashReportUtils.gzipCompress(row.toString());

                                InetAddress inetAddress = InetAddress.getByName(host);
                                DatagramPacket packet = new DatagramPacket(compressed, compressed.length, inetAddress, port);
                                clientSocket.send(packet);
                            }
                            catch (IOException ex)
                            {
                                // drop this line
                            }
                            finally
                            {
                                if (clientSocket != null)
                                    clientSocket.close();
                            }
                        }
                    }
                    else if (mode == ConsoleMode.FILE)
                    {
                        if (!TextUtils.isEmpty(line))
                        {
                            try
                            {
                                // Lines collect in the writer's buffer and reach the file when the
                                // buffer fills or close() flushes it.
                                bufferedWriter.write(line);
                                bufferedWriter.newLine();
                            }
                            catch (IOException ex)
                            {
                                // drop this line
                            }
                        }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            catch (IOException ex)
            {
            }
        }
    }

    /**
     * Flushes and closes the writer, which is created only in FILE mode; an IOException here is
     * ignored.
     */
    public void close()
    {
        try
        {
            bufferedWriter.flush();
            bufferedWriter.close();
        }
        catch (IOException e)
        {
        }
    }

    public ConsoleMode getMode()
    {
        return mode;
    }
}
