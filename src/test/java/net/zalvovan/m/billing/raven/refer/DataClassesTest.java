/*
 * Checks how the refer data classes are built, serialised and parsed back: TransactionData,
 * PurchaseData, ConsumeData, SkuData and IAPSku. Each test builds an object from fields or literal
 * JSON, serialises it and reads the fields back. The tests also cover what malformed, empty or
 * refused server replies give.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataClassesTest {
	@Test
	public void transactionDataKeepsItsPayloadThroughJson() throws Exception {
		TransactionData data = new TransactionData("GooglePlay", "g1", "p1", "zalvovan");
		data.addParam("k", "v");
		data.setItemId("gem_100");
		// getObject rebuilds from toJSONString, so the added param and item id must survive; no
		// mode flag is set here, and the copy reads NM.
		TransactionData copy = TransactionData.getObject(data.toJSONString());
		assertEquals("v", copy.getParam("k"));
		assertEquals("gem_100", copy.getItemId());
		assertEquals("NM", copy.getModeFlag());
		// JSON with only a store code still gives an empty params map, not null.
		assertTrue(TransactionData.getObject("{\"StoreCD\":\"GooglePlay\"}").getParams().isEmpty());
	}

	@Test
	public void purchaseDataParsesTheReservation() throws Exception {
		// transactionId "5" is read as the long 5. Etc01 supplies accessToken from strMac and
		// amount 300, overriding the top-level amount 1.
		PurchaseData ok = new PurchaseData("p1", "Kakao", "{\"resCode\":0,\"transactionId\":\"5\",\"productId\":\"gem_100\",\"amount\":1,\"Etc01\":{\"strMac\":\"m\",\"token\":\"t\",\"amount\":\"300\"}}");
		JSONObject json = new JSONObject(ok.toJSONString());
		assertEquals(5L, ok.getTransactionId());
		// The platform name Kakao becomes the code KK, as band becomes BA below.
		assertEquals("KK", json.getString("platformCode"));
		assertEquals("m", json.getString("accessToken"));
		assertEquals(300, json.getInt("amount"));
		assertEquals("p1", json.getString("accountSeq"));

		// Unparseable text gives result -999, while an empty reply gives -1.
		assertEquals(-999, new PurchaseData("p1", "NM", "not json").getResult());
		// serverResponse holds JSON nested as a string; its resCode 3 becomes the result, and this
		// reservation serialises to null.
		PurchaseData refused = PurchaseData.getObject("{\"platformId\":\"p1\",\"platformCode\":\"band\",\"serverResponse\":\"{\\\"resCode\\\":3}\"}");
		assertEquals(3, refused.getResult());
		assertEquals("BA", refused.getPlatformCode());
		assertNull(refused.toJSONString());
		assertEquals(-1, new PurchaseData("p1", "NM", "").getResult());
	}

	@Test
	public void consumeDataKeepsTheConsumableResults() throws Exception {
		String reply = "{\"resCode\":0,\"results\":[{\"transactionId\":\"1\",\"result\":0},{\"transactionId\":\"2\",\"result\":2},{\"transactionId\":\"3\",\"result\":5}]}";
		// With isPurchased true, results 0 and 2 count as consumable but 5 does not, while
		// getResults keeps all three; with false, all three count.
		ConsumeData purchased = new ConsumeData(true, reply);
		assertEquals(2, purchased.getConsumeData().size());
		assertEquals(3, purchased.getResults().size());
		assertEquals(3, ConsumeData.getObject("{\"isPurchased\":false,\"serverResponse\":" + JSONObject.quote(reply) + "}").getConsumeData().size());
		// With resCode 1, an entry without a result counts when isPurchased is false but not when
		// it is true.
		assertEquals(1, new ConsumeData(false, "{\"resCode\":1,\"results\":[{\"transactionId\":\"4\"}]}").getConsumeData().size());
		assertEquals(0, new ConsumeData(true, "{\"resCode\":1,\"results\":[{\"transactionId\":\"4\"}]}").getConsumeData().size());
		// Broken JSON gives -999 and null gives -1, as with PurchaseData.
		assertEquals(-999, new ConsumeData(true, "{bad").getResult());
		assertEquals(-1, new ConsumeData(true, null).getResult());
	}

	@Test
	public void skuDataAndIAPSkuSerialise() throws Exception {
		// The empty user key is left out of the JSON; kindType is D when made by this constructor
		// but empty when parsed without it.
		SkuData sku = new SkuData("GooglePlay", "g1", "");
		sku.setWorldId("w1");
		JSONObject json = new JSONObject(sku.toJSONString());
		assertEquals("D", json.getString("kindType"));
		assertEquals("w1", json.getString("worldId"));
		assertFalse(json.has("userKey"));
		SkuData back = SkuData.getObject("{\"storeCd\":\"GooglePlay\",\"gameCode\":\"g1\"}");
		assertEquals("", new JSONObject(back.toJSONString()).getString("kindType"));

		// The display amount joins CURRENCY_SYMBOL and AMOUNT, and its JSON form is URL-encoded ($
		// as %24); source reads zalvovan though the input SOURCE is x.
		IAPSku item = new IAPSku(new JSONObject("{\"PRODUCT_NO\":\"gem_100\",\"AMOUNT\":\"0.99\",\"CURRENCY_SYMBOL\":\"$\",\"REWARD_ITEM\":[{\"ITEMID\":\"i1\",\"ITEMNAME\":\"Gem\"}],\"SOURCE\":\"x\"}"));
		assertEquals("$0.99", item.getDispAmount());
		assertEquals("zalvovan", item.getSource());
		assertEquals("%240.99", item.getJSONObject().getString("DISP_AMOUNT"));
		// The static getJSONObject keeps the reward items.
		assertEquals("i1", IAPSku.getJSONObject(item).getJSONArray("REWARD_ITEM").getJSONObject(0).getString("ITEMID"));
	}
}
