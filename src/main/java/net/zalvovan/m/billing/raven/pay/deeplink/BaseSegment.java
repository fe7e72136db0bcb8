/*
 * Default deep link segment. It reads query parameters and runs no request, and subclasses
 * override the conversion and execution steps.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.Context;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

/**
 * Reads the query of any deep link; it runs no request of its own.
 */
public class BaseSegment implements ISegment {
	@Override
	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> params = new HashMap<String, String>();
		// A null URI or an opaque one, such as mailto:x, has no query, and getQueryParameterNames
		// throws on opaque URIs. Both cases give an empty map.
		if (uri != null && uri.isHierarchical()) {
			// A repeated key keeps its first value, since getQueryParameter returns the first
			// match.
			for (String key : uri.getQueryParameterNames())
				params.put(key, uri.getQueryParameter(key));
		}
		return params;
	}

	@Override
	public Object convertQueryToObject(Map<String, String> params) {
		return null;
	}

	@Override
	public void execute(Context context, Object data, Map<String, String> params, OnSegmentCallback callback) {
	}
}
