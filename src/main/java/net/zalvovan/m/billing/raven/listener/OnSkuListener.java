/*
 * Callback that receives a result and store SKUs. SkuManager always passes a list, never null.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

public interface OnSkuListener {
	void onSku(IAPResult result, List<IAPSku> skus);
}
