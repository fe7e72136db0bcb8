/*
 * Runs IAP.antiFraud end to end. It must start a PayView whose WebView loads the server's refund
 * page, and the page calls back through the JavaScript bridge named IAP. Closing the view reports
 * to the OnFraudListener, which collects responses in order in answers. The WebView is taken from
 * PayView's mHelper field by reflection and driven through Robolectric's ShadowWebView, since no
 * page script runs.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import static org.junit.Assert.*;
import static com.zalvovan.CoreTestSupport.read;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.BillingService;
import com.zalvovan.server.BillingServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.BillingTestSupport;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.pay.PayView;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FraudProxyTest {
	private BillingServer server;
	private Activity activity;
	private final List<Integer> answers = new ArrayList<Integer>();
	private final OnFraudListener listener = new OnFraudListener() {
		public void onFraud(IAPResult result) {
			answers.add(result.getResponse());
		}
	};

	@Before
	public void setUp() throws Exception {
		server = BillingTestSupport.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		BillingService.setPaid(false);
		server.stop();
	}

	/**
	 * Invokes every public bridge method with this name, then idles the main looper so work posted
	 * there has run before asserting.
	 */
	private void call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(name))
				m.invoke(bridge, args);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fraudPageRepaysAndClosesWithOk() throws Exception {
		// Registers a case for g1 and p1 with F1 and gem_100; the served page then contains a
		// requestPay call for gem_100 under F1.
		server.addCase("g1", "p1", "F1", "gem_100");
		TransactionData data = new TransactionData("GooglePlay", "g1", "p1", "zalvovan");
		IAP.antiFraud(activity, data, listener);
		// antiFraud sets FR as the mode flag on the passed data, and the flag shows up later in
		// log 24.
		assertEquals("FR", data.getModeFlag());

		Intent started = shadowOf(activity).getNextStartedActivity();
		PayView view = Robolectric.buildActivity(PayView.class, started).setup().get();
		Field f = PayView.class.getDeclaredField("mHelper");
		f.setAccessible(true);
		WebView web = (WebView) f.get(view);
		ShadowWebView shadow = shadowOf(web);
		// The loaded URL carries the player as userAccount and the orientation as the parameter
		// orientaion.
		Uri loaded = Uri.parse(shadow.getLastLoadedUrl());
		assertEquals("p1", loaded.getQueryParameter("userAccount"));
		assertEquals("P", loaded.getQueryParameter("orientaion"));
		// read fetches the page from the server directly; before repayment it offers requestPay
		// but not closeView.
		String page = read(loaded.toString());
		assertTrue(page.contains("IAP.requestPay('gem_100', 'F1')"));
		assertFalse(page.contains("IAP.closeView()"));
		// The shadow records loads without running them, so onPageFinished is called by hand;
		// after it the WebView has a parent.
		shadow.getWebViewClient().onPageFinished(web, loaded.toString());
		assertNotNull(web.getParent());

		// Back does not finish the view while the page is open.
		view.onBackPressed();
		assertFalse(view.isFinishing());

		Object bridge = shadow.getJavascriptInterface("IAP");
		// Unpaid, the bridge answers responsePay with SDK.PF; once paid it answers SDK.PS, and the
		// purchase stays in the store.
		call(bridge, "requestPay", "gem_100", "F1");
		assertEquals("responsePay(\"SDK.PF\",\"F1\")", shadow.getLastEvaluatedJavascript());
		BillingService.setPaid(true);
		call(bridge, "requestPay", "gem_100", "F1");
		assertEquals("responsePay(\"SDK.PS\",\"F1\")", shadow.getLastEvaluatedJavascript());
		assertEquals('5', BillingService.getInstance().getPurchases().get(0).payload.charAt(0));
		// The page reports the payment as its responsePay does, then reloads.
		read(server.url("/refund/result?code=SDK.PS&fraudTid=F1"));
		// Once the result is reported, the page offers closeView.
		assertTrue(read(loaded.toString()).contains("IAP.closeView()"));

		// closeView finishes the view and gives the listener RESPONSE_OK.
		call(bridge, "closeView");
		assertTrue(view.isFinishing());
		assertEquals(Integer.valueOf(IAPResponse.RESPONSE_OK.getResponse()), answers.get(0));
		assertEquals("FR", server.waitForLog(24, 5000).getJSONArray("I_LogDes").getJSONObject(0).getString("modeFlag"));

		// The next visit first consumes the repayment left pending.
		IAP.antiFraud(activity, data, listener);
		// Setting up the next PayView alone consumes the pending repayment, leaving the store
		// empty.
		Robolectric.buildActivity(PayView.class, shadowOf(activity).getNextStartedActivity()).setup();
		assertTrue(BillingService.getInstance().getPurchases().isEmpty());
	}

	@Test
	public void incompleteDataIsRefused() {
		// An empty player id makes antiFraud answer PARAMETER_INVALIDATE at once and start no
		// activity.
		IAP.antiFraud(activity, new TransactionData("GooglePlay", "g1", "", "zalvovan"), listener);
		assertEquals(Integer.valueOf(IAPResponse.PARAMETER_INVALIDATE.getResponse()), answers.get(0));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
