package net.zalvovan.crash.impl;

import java.util.Map;

/**
 * Told the service constants, or null when the server gave none.
 */
interface ConstantsCallback
{
    void onConstants(Map<String, String> constants);
}
