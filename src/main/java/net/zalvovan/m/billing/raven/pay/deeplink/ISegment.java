package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import net.zalvovan.m.billing.raven.pay.callback.OnSegmentCallback;

/**
 * Handles one deep link host: reads its query, turns it into a request and runs it.
 */
public interface ISegment {
	Map<String, String> getQueryParameters(Uri uri);

	/** Returns null when the query lacks what the request needs. */
	Object convertQueryToObject(Map<String, String> params);

	void execute(Context context, Object data, Map<String, String> params, OnSegmentCallback callback);
}
