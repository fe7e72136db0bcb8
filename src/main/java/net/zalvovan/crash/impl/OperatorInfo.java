/*
 * Carrier MCC and MNC codes printed as "mcc/mnc", defaulting to "000/00" until the setters replace
 * them.
 */
package net.zalvovan.crash.impl;

final class OperatorInfo
{
    private String mcc = "000";
    private String mnc = "00";

    public void setMcc(String mcc)
    {
        this.mcc = mcc;
    }

    public void setMnc(String mnc)
    {
        this.mnc = mnc;
    }

    @Override public String toString() {
        return mcc + "/" + mnc;
    }
}
