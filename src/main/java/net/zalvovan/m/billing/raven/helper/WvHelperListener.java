/*
 * Receives payment web view events from WvHelper. Each event carries a response code and the URL
 * involved.
 */
package net.zalvovan.m.billing.raven.helper;

public interface WvHelperListener {
	/**
	 * SUCCESS is 0 and PAGE_ERROR is -1. These numbers are separate from the IAPResponse codes.
	 */
	enum WvHelperResponse {
		SUCCESS(0, "Success"),
		PAGE_ERROR(-1, "Page could not be loaded");

		private final int response;
		private final String message;

		WvHelperResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * WvHelper passes a null URL here.
	 */
	void onInitialize(WvHelperResponse response, String url);

	void onPaymentComplete(WvHelperResponse response, String url);

	/**
	 * The URL is the one that failed to load.
	 */
	void onPaymentError(WvHelperResponse response, String url);

	/** The page has finished loading. */
	void onPaymentFinish(WvHelperResponse response, String url);
}
