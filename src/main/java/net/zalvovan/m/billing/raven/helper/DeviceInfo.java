package net.zalvovan.m.billing.raven.helper;

import android.os.Build;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
	private final String cultureCode;

	DeviceInfo(Locale locale) {
		cultureCode = locale.getLanguage() + "_" + locale.getCountry();
	}

	public String getCultureCode() {
		return cultureCode;
	}

	/**
	 * A new object on every call, so callers may add their own keys to it.
	 */
	public JSONObject getJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("model", Build.MODEL);
		obj.put("osVer", Build.VERSION.RELEASE);
		obj.put("cultureCode", cultureCode);
		return obj;
	}
}
