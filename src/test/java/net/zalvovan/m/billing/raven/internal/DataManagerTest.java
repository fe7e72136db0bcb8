/*
 * Checks DataManager's pending-purchase store, kept per application context. The store starts
 * empty, finds a purchase by transaction id, and removes one at a time. A batch removal takes
 * duplicates saved under one id once per requested id.
 */
package net.zalvovan.m.billing.raven.internal;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savesFindsAndRemovesPendingPurchases() {
		// Load gives null, not an empty list, before anything is saved; after the saves and
		// removals it gives an empty list.
		assertNull(DataManager.loadTransactions(context));
		DataManager.saveTransaction(context, new PurchaseImpl("GooglePlay", "GPA.1", 11L, "gem_100", "app1"));
		DataManager.saveTransaction(context, new PurchaseImpl("GooglePlay", "GPA.2", 12L, "gem_500", "app1"));
		// The same transaction saved twice is kept twice, which the batch removal below relies on.
		DataManager.saveTransaction(context, new PurchaseImpl("GooglePlay", "GPA.2", 12L, "gem_500", "app1"));

		assertEquals("GPA.1", DataManager.findTransaction(context, 11L).getTransactionIdOnMarket());
		assertNull(DataManager.findTransaction(context, 99L));

		// Only the transaction id is set on the key, so removal matches by id alone.
		PurchaseImpl key = new PurchaseImpl();
		key.setTransactionId(11L);
		assertEquals("gem_100", DataManager.removeTransaction(context, key).getProductId());
		assertFalse(DataManager.haveTransaction(context, 11L));
		// A second removal of the same id finds nothing and gives null.
		assertNull(DataManager.removeTransaction(context, key));

		// One removal per requested id: the duplicate of 12 stays.
		key.setTransactionId(12L);
		// removeTransactions returns a single Purchase, here the copy removed for id 12.
		Purchase removed = DataManager.removeTransactions(context, Arrays.<Purchase>asList(key));
		assertEquals(12L, removed.getTransactionId());
		assertTrue(DataManager.haveTransaction(context, 12L));
		// A second pass removes the remaining copy, leaving an empty list rather than null.
		DataManager.removeTransactions(context, Arrays.<Purchase>asList(key));
		assertEquals(0, DataManager.loadTransactions(context).size());
	}
}
