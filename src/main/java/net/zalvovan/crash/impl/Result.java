package net.zalvovan.crash.impl;

/**
 * Operation result; code 0 means success.
 */
final class Result2
{
    private int code;
    private String message;

    public int getCode()
    {
        return this.code;
    }

    /**
     * The code prints in hex, e.g. 255 as "ff". Domain always prints as null.
     */
    @Override
    public String toString()
    {
       String str = (String)null;
       return "Result{Domain=" + str + ", Code=" + Integer.toHexString(this.code) + ", Message=" + this.message + "}";
    }

    public boolean isSuccess()
    {
        return this.code == 0;
    }

    public Result2(int result, String m)
    {
        this.code = result;
        this.message = m;
    }
}
