/*
 * Pairs a numeric result code with a message, where code 0 means success. toString prints the code
 * in hex, so 255 appears as "ff", and Domain is always shown as null.
 */
package net.zalvovan.crash.impl;

final class Result
{
    private int code;
    private String message;

    public int getCode()
    {
        return this.code;
    }

    @Override
    public String toString()
    {
       return "Result{Domain=null, Code=" + Integer.toHexString(this.code) + ", Message=" + this.message + "}";
    }

    public boolean isSuccess()
    {
        return this.code == 0;
    }

    public Result(int result, String m)
    {
        this.code = result;
        this.message = m;
    }
}
