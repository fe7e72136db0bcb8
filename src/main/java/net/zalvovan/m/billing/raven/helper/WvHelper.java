/*
 * Wraps a WebView for payment pages. init sets zoom and JavaScript, sends page-finished and
 * load-error events to the listener, and then reports initialization at once. purchaseWithGetData
 * loads a URL with extra query parameters. execJavaScript calls a page function with quoted string
 * arguments. Call init before loading a page, or page events have no client to reach the listener.
 */
package net.zalvovan.m.billing.raven.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.WvHelperListener.WvHelperResponse;

import org.json.JSONObject;

/**
 * The payment web view. Page events go to the WvHelperListener given to init.
 */
public class WvHelper extends WebView {
	public WvHelper(Context context) {
		super(context);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void init(Activity activity, final WvHelperListener listener, boolean supportZoom, boolean javaScript) {
		getSettings().setSupportZoom(supportZoom);
		getSettings().setJavaScriptEnabled(javaScript);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after each page load finishes, error pages included, and always reports
				// SUCCESS.
				listener.onPaymentFinish(WvHelperResponse.SUCCESS, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This is the older overload, which takes an int error code. It passes on the
				// failing URL, not the current one.
				listener.onPaymentError(WvHelperResponse.PAGE_ERROR, failingUrl);
			}
		});
		// Reported synchronously, before any page has loaded.
		listener.onInitialize(WvHelperResponse.SUCCESS, null);
	}

	@SuppressLint("JavascriptInterface")
	public void enableJavascriptInterface(Object bridge, String name) {
		addJavascriptInterface(bridge, name);
	}

	/**
	 * Loads url with the data appended as query parameters.
	 */
	public void purchaseWithGetData(String url, HashMap<String, String> data) {
		// Query parameters already in url are kept, and appendQueryParameter encodes each key and
		// value. For example, pay?a=1 with {id: 5} gives pay?a=1&id=5. Order follows HashMap
		// iteration, which is not fixed.
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (Map.Entry<String, String> e : data.entrySet())
			builder.appendQueryParameter(e.getKey(), e.getValue());
		loadUrl(builder.build().toString());
	}

	/**
	 * Calls the page's function with the arguments as JavaScript strings.
	 */
	public void execJavaScript(String function, String... args) {
		StringBuilder script = new StringBuilder(function).append('(');
		for (int i = 0; i < args.length; i++)
			script.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
		// evaluateJavascript must run on the UI thread. The script's return value is discarded.
		evaluateJavascript(script.append(')').toString(), null);
	}
}
