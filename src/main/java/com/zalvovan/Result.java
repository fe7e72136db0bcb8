/*
 * Immutable outcome of an SDK call: a code where 0 means success, a detail code, and a message.
 * The two-argument constructor sets the detail code to 0.
 */
package com.zalvovan;

/**
 * Result of an SDK call; code 0 means success. Codes print in hex (0x10001 as "10001").
 */
public class Result {
    private final int code;
    private final int detailCode;
    private final String message;

    public Result(int code, String message) {
        this(code, 0, message);
    }

    public Result(int code, int detailCode, String message) {
        this.code = code;
        this.detailCode = detailCode;
        this.message = message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The code prints in hex and the detail in decimal. Code 0x10002 with detail 7 prints as
        // "Code=10002, DetailCode=7".
        return "Result{Code=" + Integer.toHexString(code) + ", DetailCode=" + detailCode + ", Message=" + message + "}";
    }
}
