package net.zalvovan.sdk;

/**
 * Permissions.<br/>
 */
public final class Manifest {

	/**
   * Required to be able to MI PUSH.<br />
   */
	public static final class permission {
    /**
     * Full permission name for receiving MI push messages.
     */
    public static final String MIPUSH_RECEIVE = "com.zalvovan.mff.mi.permission.MIPUSH_RECEIVE";
	}

}
