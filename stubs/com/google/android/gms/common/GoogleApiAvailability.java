// Stand-in for Google Play services' GoogleApiAvailability (play-services-base). Google Play
// services is a host program these machines lack; this stand-in reports it present, so push
// registration runs against the InstanceID stand-in.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return context == null ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
	}

	public String getErrorString(int errorCode) {
		return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "SERVICE_MISSING";
	}
}
