/*
 * Captures the class, method and line of one stack trace element for CrashLog's message suffix.
 */
package net.zalvovan.crash.impl;

final class StackFrame {
	String className;
	String methodName;
	int lineNumber;
	
	StackFrame(StackTraceElement element) {
		// keep only the simple class name
		String name = element.getClassName();
        // The last dot decides, so "a.b.Foo$Inner" becomes "Foo$Inner"; a name with no dot stays
        // whole.
        int index = name.lastIndexOf(".");
        if (index != -1) 
            name = name.substring(index + 1);
        
		this.className = name;
		this.methodName = element.getMethodName();
		this.lineNumber = element.getLineNumber();
	}
}
