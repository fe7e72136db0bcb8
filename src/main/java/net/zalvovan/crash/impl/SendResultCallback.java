package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Told the result of one upload.
 */
interface SendResultCallback
{
    void onSendResult(Result2 result, Map data, String field);
}
