/*
 * Stand-in of Baidu's location SDK (no registry serves it): one location fix as the app reads it.
 */
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final int locType;

	public BDLocation(double latitude, double longitude, int locType) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.locType = locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** 61: GPS fix, 161: network fix, 167: no fix could be had */
	public int getLocType() {
		return locType;
	}
}
