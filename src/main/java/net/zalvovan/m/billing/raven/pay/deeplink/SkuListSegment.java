/*
 * Turns a SKU list deep link into a SkuData request, asks SkuManager for the products, and replies
 * with them as JSON. The optional skuids parameter is copied from the link into the request JSON,
 * where SkuManager splits it on commas.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;
import net.zalvovan.m.billing.raven.pay.proxy.ProxyConstants;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * nmiap...://skulist?gameCode=&storeType=[&playerId=&kindType=&skuids=a,b]: answers with the SKUs
 * as a JSON array string under "skulist".
 */
public class SkuListSegment extends BaseSegment {
	@Override
	public Object convertQueryToObject(Map<String, String> params) {
		String gameCode = params.get(ProxyConstants.DEEPLINK_QSTR__GAME_CD);
		String storeType = params.get(ProxyConstants.DEEPLINK_QSTR__STORE_TYPE);
		// Only gameCode and storeType are required; playerId may be null.
		if (Utility.isEmpty(gameCode) || Utility.isEmpty(storeType))
			return null;
		SkuData data = new SkuData(storeType, gameCode, params.get(ProxyConstants.DEEPLINK_QSTR__PID));
		// kindType is set only when it is present and not empty.
		if (!Utility.isEmpty(params.get(ProxyConstants.DEEPLINK_QSTR__KIND_TYPE)))
			data.setKindType(params.get(ProxyConstants.DEEPLINK_QSTR__KIND_TYPE));
		return data;
	}

	@Override
	public void execute(Context context, Object data, Map<String, String> params, final OnSegmentCallback callback) {
		try {
			// Starts from the SkuData's own JSON so that skuids can be added next to its fields.
			JSONObject request = new JSONObject(((SkuData) data).toJSONString());
			// putOpt skips a null value, so a link without skuids leaves the key out and
			// SkuManager passes null as the ID list. With skuids=a,b it asks for a and b.
			request.putOpt(ProxyConstants.DEEPLINK_SEGMENT__SKU_IDS, params.get(ProxyConstants.DEEPLINK_SEGMENT__SKU_IDS));
			SkuManagerFactory.newInstance(context).querySkuList(request.toString(), new OnSkuListener() {
				@Override
				public void onSku(IAPResult result, List<IAPSku> skus) {
					Map<String, String> response = new HashMap<String, String>();
					JSONArray list = new JSONArray();
					try {
						// If a JSON error occurs partway through, the SKUs added so far are still
						// sent.
						for (IAPSku sku : skus)
							list.put(IAPSku.getJSONObject(sku));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The array goes into the reply as a string, so no SKUs gives "[]".
					response.put(ProxyConstants.DEEPLINK_SEGMENT__SKULIST, list.toString());
					callback.onSegment(result, response);
				}
			});
		} catch (JSONException e) {
			// Reached when the SkuData JSON cannot be parsed. The reply map is null here.
			callback.onSegment(new IAPResult(IAPResponse.EXCEPTION_OCCURE), null);
		}
	}
}
