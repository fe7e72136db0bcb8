/*
 * Sends formatted messages to android.util.Log under one shared tag, and adds the calling code's
 * simple class name, method and line taken from the current stack trace. All state is static, and
 * nothing is written until setEnabled(true) because enabled starts false. Each log method compares
 * the stored level's priority with its own and writes only when the stored priority is not higher.
 * It also returns early on a null args array and skips the write when formatting yields an empty
 * string.
 */
package net.zalvovan.crash.impl;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

@SuppressLint({"SimpleDateFormat"})
final class CrashLog {
	private static boolean enabled = false;
	private static String tag = "<tag unset>";
	private static LogLevel level = LogLevel.V;
	
	private static final String formatMessage(String format, Object... args) {
		String message = "";
		
		try {
			String formatted = String.format(format, args);
			
			// Index 5 is a fixed depth from the top of the trace, so adding or removing a call
			// layer between the logging call site and this method changes which frame is reported.
			StackTraceElement traceElement = Thread.currentThread().getStackTrace()[5];
			StackFrame stackFrame = new StackFrame(traceElement);
			
			message = new StringBuilder(formatted).append("    [").append(stackFrame.className)
					.append(".").append(stackFrame.methodName).append("():").
					append(stackFrame.lineNumber).append("]").toString();
		} catch(Exception e) { }
		
		return message;
	}
	
	public static void setLevel(LogLevel level) {
		CrashLog.level = level;
	}
	
	public static void setTag(String tag) {
		CrashLog.tag = tag;
	}
	
	public static void setEnabled(boolean enabled) {
		CrashLog.enabled = enabled;
	}
	
	public static void logVerbose(String format, Object... args) {
		// An ordinary call with no extra arguments passes an empty array, not null, so only an
		// explicit null array skips the log.
		if(enabled == false || level.getPriority() > LogLevel.V.getPriority() || args == null)
			return;

		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.v(tag, message);
		}
	}
	
	public static void logDebug(String format, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.D.getPriority() || args == null)
			return;

		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.d(tag, message);
		}
	}
	
	public static void logInfo(String format, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.I.getPriority() || args == null)
			return;
		
		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.i(tag, message);
		}
	}
	
	public static void logWarn(String format, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.W.getPriority() || args == null)
			return;
		
		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.w(tag, message);
		}
	}
	
	// The throwable goes to Log.w as its third argument so its stack trace is written after the
	// message; it plays no part in formatting.
	public static void logWarnWithThrowable(String format, Throwable throwable, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.W.getPriority() || args == null)
			return;
		
		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.w(tag, message, throwable);
		}
	}
	
	public static void logError(String format, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.E.getPriority() || args == null)
			return;
		
		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.e(tag, message);
		}
	}
	
	public static void logErrorWithThrowable(String format, Throwable throwable, Object... args) {
		if(enabled == false || level.getPriority() > LogLevel.E.getPriority() || args == null)
			return;
		
		String message = formatMessage(format, args);
		if(!TextUtils.isEmpty(message)) {
			Log.e(tag, message, throwable);
		}
	}
}
