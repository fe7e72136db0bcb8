/*
 * Robolectric tests for the Xiaomi in-app purchase bridge, UnityPluginZalvovanSIAP. Purchase takes
 * a product code and a server order JSON, runs the Xiaomi payment, and answers Unity on the main
 * looper with OnPurchase or with OnPurchaseFailed and an error code. MiCommplatform is a test stub
 * whose static paid flag decides the payment result, so tearDown resets that flag after each test.
 */
package com.cynovia.unityplugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.zalvovan.mherosgb.SRNativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginZalvovanSIAPTest {
	/**
	 * The %s fills in the part of the transaction id after "T"; productCode and productCount
	 * supply the item id and the count reported on success.
	 */
	private static final String ORDER = "{\"desc\":{\"tID\":\"T%s\",\"productCode\":\"gem_100\",\"productCount\":2}}";

	@Before
	public void setUp() {
		Robolectric.buildActivity(SRNativeActivity.class).setup();
		UnityPlayer.messages.clear();
	}

	@After
	public void tearDown() {
		MiCommplatform.setPaid(false);
	}

	private String purchase(String serverResponse) {
		// Earlier callbacks are cleared, and the looper is idled so that the posted answer has
		// arrived before the list is read.
		UnityPlayer.messages.clear();
		UnityPluginZalvovanSIAP.Purchase("gem_100", serverResponse);
		shadowOf(Looper.getMainLooper()).idle();
		return UnityPlayer.messages.toString();
	}

	@Test
	public void purchaseAnswersWithTheXiaomiPayResult() {
		long id = System.nanoTime();
		// An unpaid order fails with error 2; once paid, the same order succeeds, with
		// productCount as itemCount.
		assertEquals("[Plugin Callback Object|OnPurchaseFailed|{\"transactionId\":\"T" + id + "\",\"error\":2}]", purchase(String.format(ORDER, id)));
		MiCommplatform.setPaid(true);
		assertEquals("[Plugin Callback Object|OnPurchase|{\"itemId\":\"gem_100\",\"itemCount\":2,\"transactionId\":\"T" + id + "\"}]", purchase(String.format(ORDER, id)));
		// The same order again is a store failure.
		assertEquals("[Plugin Callback Object|OnPurchaseFailed|{\"transactionId\":\"T" + id + "\",\"error\":3}]", purchase(String.format(ORDER, id)));
		// An order without productCode and productCount fails with an empty payload, not with a
		// JSON error.
		assertEquals("[Plugin Callback Object|OnPurchaseFailed|]", purchase("{\"desc\":{\"tID\":\"T1\"}}"));
		// A second payment while the first is still open is answered as in progress.
		UnityPluginZalvovanSIAP.Purchase("gem_100", String.format(ORDER, "A" + id));
		assertTrue(purchase(String.format(ORDER, "B" + id)).contains("{\"transactionId\":\"TB" + id + "\",\"error\":1}"));
	}

	@Test
	public void remainAndConsumeAnswerEmpty() {
		// Both calls answer at once with an empty payload, so no looper idling is needed before
		// the list is read.
		UnityPluginZalvovanSIAP.GetRemainTransactions();
		UnityPluginZalvovanSIAP.Consume("token", true);
		assertEquals("[Plugin Callback Object|OnGetRemainTransactions|, Plugin Callback Object|OnConsume|]", UnityPlayer.messages.toString());
	}
}
