package net.zalvovan.m.billing.raven.impl.factory;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.impl.GooglePlayIAP;
import net.zalvovan.m.billing.raven.refer.StoreType;

public class IAPFactory {
	/**
	 * Returns null for a store this library has no implementation for.
	 */
	public static IIAP create(String storeType) {
		if (StoreType.GooglePlay.getType().equalsIgnoreCase(storeType))
			return new GooglePlayIAP();
		return null;
	}
}
