/*
 * Kinds of crash report. toCode turns each into the string stored under the report's type key, 1
 * to 6 in declaration order; the constructor's string is not kept, and null yields an empty
 * string.
 */
package net.zalvovan.crash.impl;

enum CrashType
{
    JAVA_UNCHECKED("JAVA_UNCHECKED"),
    JAVA_CHECKED("JAVA_CHECKED"),
    NDK("NDK"),
    UNITY_UNCHECKED("UNITY_UNCHECKED"),
    UNITY_CHECKED("UNITY_CHECKED"),
    ANR("ANR");

    private CrashType(String s)
    {
    }

    public static String toCode(CrashType type)
    {
        if(type == JAVA_UNCHECKED)
            return "1";
        if(type == JAVA_CHECKED)
            return "2";
        if(type == NDK)
            return "3";
        if(type == UNITY_UNCHECKED)
            return "4";
        if(type == UNITY_CHECKED)
            return "5";
        return type != ANR ? "" : "6";
    }
}
