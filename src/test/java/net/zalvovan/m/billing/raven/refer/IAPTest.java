/*
 * Runs the public IAP calls against a fresh server and the shared store: creating the IAP, buying
 * from a reservation, listing and consuming pending transactions, and listing skus. setUp turns
 * NMS logging on and creates a Google Play IAP before each test. Listener results are asserted
 * right after each call, while logs sent to the server are awaited by id with waitForLog.
 * Listeners append to answers in call order, so indexes into answers follow the calls.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.*;

import android.app.Activity;

import com.android.vending.billing.BillingService;
import com.zalvovan.CoreTestSupport;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.server.BillingServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zalvovan.m.billing.raven.BillingTestSupport;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {
	/**
	 * %d takes the transaction id; amount 990 comes back as 990000 micros on a paid purchase.
	 */
	private static final String RESERVATION = "{\"resCode\":0,\"transactionId\":\"%d\",\"applicationId\":\"app1\",\"productId\":\"gem_100\",\"amount\":990,\"Etc01\":{\"token\":\"tk\"}}";

	private BillingServer server;
	private Activity activity;
	private final List<Object> answers = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		server = BillingTestSupport.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		IAP.setUseNmsLog(true);
		assertTrue(IAP.createIAP(StoreType.GooglePlay, false));
	}

	@After
	public void tearDown() {
		BillingService.setPaid(false);
		server.stop();
	}

	/**
	 * Buys gem_100 for player p1 under tid, appending the result and then the Purchase to answers.
	 */
	private void purchase(long tid) {
		IAP.purchase(activity, new PurchaseData("p1", "zalvovan", String.format(RESERVATION, tid)), new OnPurchaseListener() {
			public void onPurchase(IAPResult result, Purchase purchase) {
				answers.add(result);
				answers.add(purchase);
			}
		});
	}

	@Test
	public void createIAPPicksTheStoreAndSettingsApply() {
		assertEquals("GooglePlay", IAP.getStoreType());
		assertEquals("4.1.3", IAP.getVersion());
		// An unknown store name fails and clears the store type set in setUp.
		assertFalse(IAP.createIAP("OneStore", false));
		assertNull(IAP.getStoreType());
		// The zone comes back lowercased, and DEV makes getDebuggable true.
		IAP.setZone("DEV");
		assertEquals("dev", IAP.getZone());
		assertTrue(IAP.getDebuggable());
		IAP.setZone(null);
		assertNull(IAP.getZone());
		// The zone is set back to real; neither this nor the sku alert is checked.
		IAP.setZone("real");
		IAP.setUseSkuAlert(true);
	}

	@Test
	public void purchaseWhileUnpaidIsCancelledAndLogged() throws Exception {
		// Unpaid, the listener gets PURCHASE_CANCELD with a null purchase, and log 23 carries
		// result code 2.
		purchase(1001L);
		assertEquals(IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse(), ((IAPResult) answers.get(0)).getResponse());
		assertNull(answers.get(1));
		assertEquals("p1", IAP.getPlatformId());
		JSONObject log = server.waitForLog(23, 5000);
		assertEquals(2, log.getJSONArray("I_LogDes").getJSONObject(0).getInt("resultCode"));
	}

	@Test
	public void versionLogWithoutASessionCarriesThePackageName() throws Exception {
		// Static state outlives a Robolectric test: no SDK session, no kit version sent yet.
		CoreTestSupport.set(ActivityManager.getInstance(), "applicationContext", null);
		CoreTestSupport.set(LogManager.class, "isSendeds", new HashMap<String, Boolean>());
		purchase(3003L);
		JSONObject log = server.waitForLog(1, 5000);
		assertEquals(6, log.getInt("I_LogId"));
		assertEquals(activity.getPackageName(), log.getJSONObject("I_LogDes").getString("gameCode"));
	}

	@Test
	public void refusedReservationIsInvalid() {
		// A reservation with resCode 9 makes purchase answer PARAMETER_INVALIDATE.
		IAP.purchase(activity, new PurchaseData("p1", "zalvovan", "{\"resCode\":9}"), new OnPurchaseListener() {
			public void onPurchase(IAPResult result, Purchase purchase) {
				answers.add(result);
			}
		});
		assertEquals(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), ((IAPResult) answers.get(0)).getResponse());
	}

	@Test
	public void paidPurchaseStaysPendingUntilConsumed() throws Exception {
		BillingService.setPaid(true);
		// Paid, the purchase succeeds and DataManager keeps 2002 pending until it is consumed.
		purchase(2002L);
		assertTrue(((IAPResult) answers.get(0)).isSuccess());
		Purchase p = (Purchase) answers.get(1);
		assertEquals(2002L, p.getTransactionId());
		assertEquals("gem_100", p.getProductId());
		assertEquals(990000L, p.getAmountMicrosOnMarket());
		assertTrue(DataManager.haveTransaction(activity, 2002L));

		OnGetRemainTransactionsListener remain = new OnGetRemainTransactionsListener() {
			public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
				answers.add(purchases.size());
			}
		};
		// The result and purchase sit at 0 and 1, so the remaining count lands at 2; log 22 names
		// transaction 2002.
		IAP.getRemainTransactions(activity, remain);
		assertEquals(1, answers.get(2));
		assertEquals(2002L, server.waitForLog(22, 5000).getJSONArray("I_LogDes").getJSONObject(0).getLong("transactionId"));

		// Consuming 2002 with result 0 removes it from DataManager and sends log 21 with
		// applicationId app1; the next remain count is 0.
		IAP.consumeItems(activity, new ConsumeData(true, "{\"resCode\":0,\"results\":[{\"transactionId\":\"2002\",\"result\":0}]}"), new OnConsumeItemsListener() {
			public void onConsumeItems(IAPResult result) {
				answers.add(result.isSuccess());
			}
		});
		assertEquals(true, answers.get(3));
		assertFalse(DataManager.haveTransaction(activity, 2002L));
		assertEquals("app1", server.waitForLog(21, 5000).getJSONArray("I_LogDes").getJSONObject(0).getString("applicationId"));
		IAP.getRemainTransactions(activity, remain);
		assertEquals(0, answers.get(4));
	}

	@Test
	public void consumingWhatTheStoreDoesNotHoldFails() {
		// The store never sold 77, so nothing can be consumed and the answer is MARKET_ERROR.
		IAP.consumeItems(activity, new ConsumeData(true, "{\"resCode\":0,\"results\":[{\"transactionId\":\"77\",\"result\":0}]}"), new OnConsumeItemsListener() {
			public void onConsumeItems(IAPResult result) {
				answers.add(result.getResponse());
			}
		});
		assertEquals(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), answers.get(0));
	}

	@Test
	public void skuListGivesTheStoreCatalogue() throws Exception {
		// The catalogue has three products, so answers holds the result plus three IAPSku, and log
		// 20 counts 3 from the store.
		IAP.skuList(activity, new SkuData("GooglePlay", "g1", "p1"), new OnSkuListener() {
			public void onSku(IAPResult result, List<IAPSku> skus) {
				answers.add(result);
				answers.addAll(skus);
			}
		});
		assertTrue(((IAPResult) answers.get(0)).isSuccess());
		assertEquals(4, answers.size());
		assertEquals("$0.99", ((IAPSku) answers.get(1)).getDispAmount());
		JSONObject log = server.waitForLog(20, 5000).getJSONArray("I_LogDes").getJSONObject(0);
		assertEquals(3, log.getInt("count"));
		assertEquals("store", log.getString("reqSource"));
	}
}
