/*
 * Holds the push-receive permission name as a constant string.
 */
package com.sdk.unity.migame.payment;

public final class Manifest {

	static final public class permission {
	    public static final String MIPUSH_RECEIVE = "com.zalvovan.mff.mi.permission.MIPUSH_RECEIVE";
	}

}
