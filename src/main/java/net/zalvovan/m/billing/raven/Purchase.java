package net.zalvovan.m.billing.raven;

/**
 * A purchase made in a store, keyed by the console transaction ID it was bought for.
 */
public interface Purchase {
	long getTransactionId();

	String getTransactionIdOnMarket();

	String getProductId();

	String getStoreType();

	long getAmountMicrosOnMarket();

	String getCurrencyCodeOnMarket();

	String getApplicationId();

	String getAdid();

	String getPlatformId();

	String getSdkVersion();
}
