/*
 * Stand-in of Baidu's location SDK (no registry serves it), a device stand-in: instead of
 * Baidu's positioning service it reports the device's own last known fix from Android's
 * LocationManager to the registered listeners, on the main thread, after start() and on each
 * requestLocation(). With no fix it reports type 167 (no location could be had).
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setAK(String key) {
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (!started) {
			started = true;
			report();
		}
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	public void requestLocation() {
		if (started) {
			report();
		}
	}

	private void report() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				BDLocation location = lastKnown();
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	/** the newest fix of any provider */
	private BDLocation lastKnown() {
		Location best = null;
		if (manager != null) {
			for (String provider : manager.getAllProviders()) {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		}
		if (best == null) {
			return new BDLocation(0, 0, 167);
		}
		int type = LocationManager.GPS_PROVIDER.equals(best.getProvider()) ? 61 : 161;
		return new BDLocation(best.getLatitude(), best.getLongitude(), type);
	}
}
