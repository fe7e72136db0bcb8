/*
 * Drives DeepLinkProxy with deep links through Robolectric and reads the data URI of the reply
 * activity it starts. Each test starts from a fresh server and an unpaid store, and teardown sets
 * the store unpaid again and stops the server. open builds the activity from an ACTION_VIEW
 * intent, then polls the activities the application started, because the reply may come later.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.BillingService;
import com.zalvovan.server.BillingServer;

import net.zalvovan.m.billing.raven.BillingTestSupport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkProxyTest {
	private BillingServer server;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		server = BillingTestSupport.start();
	}

	@After
	public void tearDown() {
		BillingService.setPaid(false);
		server.stop();
	}

	/** Opens the deep link and waits for the reply DeepLinkProxy starts. */
	private Uri open(String link) throws InterruptedException {
		Robolectric.buildActivity(DeepLinkProxy.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
		// Polls up to 100 times at 50 ms, about five seconds, and gives null when no reply starts,
		// as the last test expects.
		for (int i = 0; i < 100; i++) {
			Intent reply = shadowOf(app).getNextStartedActivity();
			if (reply != null)
				return reply.getData();
			Thread.sleep(50);
		}
		return null;
	}

	@Test
	public void purchaseLinkAnswersWithTheStoreResult() throws Exception {
		String link = "nmiap://purchase?gameCode=g1&storeType=GooglePlay&playerId=p1&productCode=gem_100&callbackUri=shop/done";
		Uri reply = open(link);
		assertEquals("nmg1", reply.getScheme());
		assertEquals("shop", reply.getHost());
		assertEquals("/done", reply.getPath());
		// Unpaid, the store refuses and the reply carries code 2; after setPaid(true) the same
		// link gives 0.
		assertEquals("2", reply.getQueryParameter("resultCode"));
		assertEquals("gem_100", reply.getQueryParameter("productCode"));
		BillingService.setPaid(true);
		assertEquals("0", open(link).getQueryParameter("resultCode"));
		// The purchase stays unconsumed in the store, so its payload can still be read there.
		assertEquals('6', BillingService.getInstance().getPurchases().get(0).payload.charAt(0));
	}

	@Test
	public void skuListLinkAnswersWithTheAskedSkus() throws Exception {
		// Only gem_500 of the two asked skus is in the catalogue, so the skulist JSON has one
		// entry.
		Uri reply = open("nmiapgame://skulist?gameCode=g1&storeType=GooglePlay&skuids=gem_500,none&callbackUri=shop");
		assertEquals("0", reply.getQueryParameter("resultCode"));
		JSONArray list = new JSONArray(reply.getQueryParameter("skulist"));
		assertEquals(1, list.length());
		assertEquals("gem_500", list.getJSONObject(0).getString("PRODUCT_NO"));
	}

	@Test
	public void incompleteOrUnknownLinksAreInvalid() throws Exception {
		// A purchase link missing storeType, playerId and productCode, and a refund link, both
		// answer code 4; with no callbackUri nothing replies and open gives null.
		assertEquals("4", open("nmiap://purchase?gameCode=g1&callbackUri=shop").getQueryParameter("resultCode"));
		assertEquals("4", open("nmiap://refund?gameCode=g1&callbackUri=shop").getQueryParameter("resultCode"));
		assertNull(open("nmiap://purchase?gameCode=g1"));
	}
}
