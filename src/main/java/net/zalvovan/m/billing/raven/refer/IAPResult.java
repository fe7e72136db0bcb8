/*
 * A numeric code and message passed to the listeners and callbacks. IAPResponse supplies the codes
 * the library produces itself, while the int constructor accepts any code.
 */
package net.zalvovan.m.billing.raven.refer;

public class IAPResult {
	/**
	 * The Unity bridge sends ordinals of this enum, so the order is part of its contract with
	 * Unity; the codes travel in logs and deep links.
	 */
	public enum IAPResponse {
		/**
		 * Each code equals its ordinal, from 0 to 7, so inserting or reordering constants changes
		 * what Unity's ordinals mean.
		 */
		RESPONSE_OK(0, "Success"),
		RESPONSE_CONTINUE(1, "Payment in progress"),
		PURCHASE_CANCELD(2, "Purchase cancelled"),
		MARKET_ERROR(3, "Store error"),
		PARAMETER_INVALIDATE(4, "Invalid parameter"),
		INITIALIZE_FAIL(5, "Initialization failed"),
		EXCEPTION_OCCURE(6, "Exception occurred"),
		BILL_VERIFY_ERROR(7, "Bill verification failed");

		private final int response;
		private final String message;

		IAPResponse(int response, String message) {
			this.response = response;
			this.message = message;
		}

		public int getResponse() {
			return response;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Looks up by numeric code, not by ordinal: 3 gives "Store error", and 9 gives "Unknown
		 * response 9".
		 */
		public static String getMessage(int response) {
			for (IAPResponse r : values()) {
				if (r.response == response)
					return r.message;
			}
			return "Unknown response " + response;
		}
	}

	private final int response;
	private final String message;

	public IAPResult(IAPResponse response) {
		this(response.getResponse(), response.getMessage());
	}

	/**
	 * The message is not checked against the code.
	 */
	public IAPResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Compares codes only, so IAPResult(0, "x") counts as success.
	 */
	public boolean isSuccess() {
		return response == IAPResponse.RESPONSE_OK.getResponse();
	}
}
