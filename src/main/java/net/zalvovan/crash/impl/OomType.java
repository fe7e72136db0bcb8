/*
 * Out-of-memory kinds; value becomes the report's TAG string.
 */
package net.zalvovan.crash.impl;

enum OomType
{
    DEFAULT_VALUE(-1),
    VM_OUT_OF_MEMORY(1),
    NATIVE_OUT_OF_MEMORY(2);
    int value;

    private OomType(int value)
    {
    	this.value = value;
    }
}
