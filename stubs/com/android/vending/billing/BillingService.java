// Stand-in for the Google Play store's on-device billing service (the store app's in-app billing
// service; not rebuilt here). It keeps its own product catalogue and the purchases it has sold and
// not yet consumed. It answers unpaid: a purchase is refused as cancelled by the user and nothing is
// sold. Only test code may switch it to paid with setPaid(true).
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingService {
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** A product of the catalogue; the price is in micros of the currency. */
	public static class Product {
		public final String sku, title, currency, symbol;
		public final long priceMicros;

		Product(String sku, String title, long priceMicros, String currency, String symbol) {
			this.sku = sku; this.title = title; this.priceMicros = priceMicros; this.currency = currency; this.symbol = symbol;
		}
	}

	/** A sold purchase, owned until it is consumed. */
	public static class Order {
		public final String orderId, token, payload;
		public final Product product;

		Order(String orderId, String token, String payload, Product product) {
			this.orderId = orderId; this.token = token; this.payload = payload; this.product = product;
		}
	}

	private static final BillingService instance = new BillingService();
	private static boolean paid = false;

	private final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
	private final Map<String, Order> owned = new LinkedHashMap<String, Order>();
	private int orderCount = 0;

	private BillingService() {
		add(new Product("gem_100", "100 Gems", 990000L, "USD", "$"));
		add(new Product("gem_500", "500 Gems", 4990000L, "USD", "$"));
		add(new Product("starter_pack", "Starter Pack", 1990000L, "USD", "$"));
	}

	private void add(Product p) {
		catalogue.put(p.sku, p);
	}

	public static BillingService getInstance() {
		return instance;
	}

	/** For tests only: true lets purchases go through. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** Buys one unit of sku, tagged with payload. Unpaid, the buyer is taken to have cancelled. */
	public synchronized int purchase(String sku, String payload) {
		Product p = catalogue.get(sku);
		if (p == null)
			return RESULT_ITEM_UNAVAILABLE;
		if (!paid)
			return RESULT_USER_CANCELED;
		String token = UUID.randomUUID().toString();
		owned.put(token, new Order("GPA." + (++orderCount), token, payload, p));
		return RESULT_OK;
	}

	/** The purchases sold and not consumed, oldest first. */
	public synchronized List<Order> getPurchases() {
		return new ArrayList<Order>(owned.values());
	}

	public synchronized int consume(String token) {
		return owned.remove(token) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	/** The catalogue entries for the asked skus (unknown skus are left out), or all of them for null. */
	public synchronized List<Product> getSkuDetails(List<String> skus) {
		if (skus == null)
			return new ArrayList<Product>(catalogue.values());
		List<Product> found = new ArrayList<Product>();
		for (String sku : skus) {
			if (catalogue.containsKey(sku))
				found.add(catalogue.get(sku));
		}
		return found;
	}
}
