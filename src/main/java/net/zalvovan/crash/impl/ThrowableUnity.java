/*
 * Turns a Unity exception into a Throwable so it prints like a Java one. The first constructor
 * makes one frame for each entry in the parallel arrays. The second makes one frame for each line
 * of Unity's trace text and keeps that text, which printStackTrace then prints as it is.
 */
package net.zalvovan.crash.impl;

import java.io.PrintWriter;

/**
 * A Unity (C#) exception: the message is the source name, the frames come from the parallel
 * arrays or from the trace text Unity gives.
 */
final class ThrowableUnity extends Throwable
{
    private final String type;
    private final String traceText;

    ThrowableUnity(String source, String type, String[] classes, String[] paths, String[] files, int[] lines)
    {
        super(source);
        this.type = type;
        this.traceText = null;
        StackTraceElement[] frames = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++)
        {
            // The length of classes sets the frame count; the other arrays may be null, which
            // gives "", a null file or line -1, but when given they must be at least as long.
            frames[i] = new StackTraceElement(classes[i], paths == null ? "" : paths[i],
                    files == null ? null : files[i], lines == null ? -1 : lines[i]);
        }
        setStackTrace(frames);
    }

    ThrowableUnity(String source, String type, String stackTrace)
    {
        super(source);
        this.type = type;
        this.traceText = stackTrace;
        String[] rows = stackTrace.split("\n");
        StackTraceElement[] frames = new StackTraceElement[rows.length];
        for (int i = 0; i < rows.length; i++)
            frames[i] = new StackTraceElement("Unity", rows[i].trim(), null, -1);
        setStackTrace(frames);
    }

    @Override
    public String toString()
    {
        return type + ": " + getMessage();
    }

    @Override
    public void printStackTrace(PrintWriter writer)
    {
        // Frames built from arrays print the normal Throwable way.
        if (traceText == null)
        {
            super.printStackTrace(writer);
            return;
        }
        writer.println(this);
        writer.println(traceText);
    }
}
