/*
 * Each test gets a fresh BillingServer through this method. The server's log and refund-page URLs
 * are written into the application's meta-data, and LogManager's URL is cleared with logging
 * turned on. The shared store is made unpaid and emptied, so orders from an earlier test cannot
 * leak in. Callers must stop the returned server.
 */
package net.zalvovan.m.billing.raven;

import android.content.Context;
import android.os.Bundle;

import com.android.vending.billing.BillingService;
import com.zalvovan.server.BillingServer;

import java.io.IOException;

import net.zalvovan.m.billing.raven.internal.LogManager;

import org.robolectric.RuntimeEnvironment;

/** Starts the billing stand-ins and points the settings at them; the store starts unpaid. */
public class BillingTestSupport {
	public static BillingServer start() throws IOException {
		BillingServer server = new BillingServer();
		Context c = RuntimeEnvironment.getApplication();
		// Meta-data is null when the manifest declares none, so a Bundle must exist before the
		// keys are put.
		if (c.getApplicationInfo().metaData == null)
			c.getApplicationInfo().metaData = new Bundle();
		c.getApplicationInfo().metaData.putString("billing.nmsLogUrl", server.url("/log"));
		c.getApplicationInfo().metaData.putString("billing.fraudFrontUrl", server.url("/refund/main"));
		LogManager.setUrl(null);
		LogManager.setUsed(true);
		BillingService.setPaid(false);
		// The store instance is static and outlives each test, so every purchase it still holds is
		// consumed here.
		for (BillingService.Order o : BillingService.getInstance().getPurchases())
			BillingService.getInstance().consume(o.token);
		return server;
	}
}
