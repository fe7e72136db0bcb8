/*
 * Store names. IAPFactory compares GooglePlay's type string ignoring case.
 */
package net.zalvovan.m.billing.raven.refer;

public enum StoreType {
	GooglePlay("GooglePlay");

	private final String type;

	StoreType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
