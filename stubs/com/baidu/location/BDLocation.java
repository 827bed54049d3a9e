package com.baidu.location;

/** Stand-in for a Baidu location: time, longitude, latitude and address. */
public class BDLocation {
	private final String time;
	private final double longitude;
	private final double latitude;
	private final String addrStr;

	public BDLocation(String time, double longitude, double latitude, String addrStr) {
		this.time = time;
		this.longitude = longitude;
		this.latitude = latitude;
		this.addrStr = addrStr;
	}

	public String getTime() {
		return time;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
