package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Told the result of one upload.
 */
interface SendResultCallback
{
    void onSendResult(Result result, Map data, String field);
}
