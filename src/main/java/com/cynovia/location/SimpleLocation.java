package com.cynovia.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * One position source over Android's LocationManager: GPS when fine accuracy is required, the
 * network otherwise, or the passive provider. Updates run between beginUpdates and endUpdates on
 * the calling thread's looper; each new position is kept and reported to the listener.
 */
public class SimpleLocation {

	public interface Listener {
		void onPositionChanged();

		void onUnableToGetPosition();
	}

	private final LocationManager locationManager;
	private final String provider;
	private final long interval;
	private Location position;
	private Listener listener;

	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			position = location;
			if (listener != null) {
				listener.onPositionChanged();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (listener != null) {
				listener.onUnableToGetPosition();
			}
		}
	};

	/**
	 * Without requireNewLocation the last known position of the provider is available at once.
	 */
	public SimpleLocation(Context context, boolean requireFine, boolean passive, long interval, boolean requireNewLocation) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		provider = passive ? LocationManager.PASSIVE_PROVIDER
				: requireFine ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		this.interval = interval;
		if (!requireNewLocation) {
			position = locationManager.getLastKnownLocation(provider);
		}
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/** A disabled provider is reported through onUnableToGetPosition. */
	public void beginUpdates() {
		if (!locationManager.isProviderEnabled(provider)) {
			if (listener != null) {
				listener.onUnableToGetPosition();
			}
			return;
		}
		locationManager.requestLocationUpdates(provider, interval, 0, updates);
	}

	public void endUpdates() {
		locationManager.removeUpdates(updates);
	}

	public double getLatitude() {
		return position == null ? 0 : position.getLatitude();
	}

	public double getLongitude() {
		return position == null ? 0 : position.getLongitude();
	}
}
