/*
 * Gets the device position for the page, trying the Baidu location client first and falling back
 * to the platform LocationManager's last known fix. startLocation checks connectivity, builds the
 * client and listener once, and starts the client. Each Baidu result stops the client, then
 * returnLocation or systemLocation formats a time|longitude|latitude|address string. Every outcome
 * reaches the page's locationResult function on the UI thread through the saved activity.
 */
package com.lanrotec.rms.mobile.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.text.NumberFormat;

/**
 * 该类负责系统及百度GPS定位
 */
public class GpsLocationPlugin {

	/**
	 * Saved by startLocation and read by the later callbacks, so startLocation must run before any
	 * result arrives.
	 */
	private HplusActivity activity = null;
	/**
	 * Created on the first call that has a network and then reused, so options and listener are
	 * set only once.
	 */
	private LocationClient mLocationClient = null;

	/**
	 * Returns "nonet" without starting anything when no network is available; otherwise it returns
	 * "" after starting the client, and the position arrives later through locationResult.
	 */
	public String startLocation(final HplusActivity activity, String params) {
		this.activity = activity;
		String checkStr = "";
 
		// 判断网络是否可用
		ConnectivityManager mConnectivityManager = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo == null || !mNetworkInfo.isAvailable()) {
			checkStr += "nonet";
		}

		if (!"nonet".equals(checkStr)) {
			this.activity = activity;

			// 开启定位
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(activity);
				MyLocationListenner myListener = new MyLocationListenner();
				mLocationClient.registerLocationListener(myListener);
				//  注册监听函数
				setLocationOption(mLocationClient);
			}

			mLocationClient.start();
		}
		return checkStr;
	}

	/**
	 * 设定LocationClient的参数
	 */
	private void setLocationOption(LocationClient mLocationClient) {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
		// The listener stops the client after its first result, so each start yields a single
		// callback despite this interval.
		option.setScanSpan(5000); // 设置发起定位请求的间隔时间为5000ms
		option.disableCache(true); // 禁止启用缓存定位
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置高精度定位模式
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		option.setServiceName("com.baidu.location.service_v2.9");
		mLocationClient.setLocOption(option);
	}

	/**
	 * 返回定位数据
	 */
	private void returnLocation(BDLocation location) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// NumberFormat keeps three fraction digits by default, which would round 116.404123 to
		// 116.404; ten digits keep the full value.
		nf.setMaximumFractionDigits(10); 

		// A null location, or one with no positive coordinate, goes to the platform fallback.
		if (location == null || !(location.getLongitude() > 0 || location.getLatitude() > 0)) {
			systemLocation();
		} else {
			final String rtn = location.getTime() + "|" + nf.format(location.getLongitude()) + "|"
					+ nf.format(location.getLatitude()) + "|" + location.getAddrStr();

			Log.d("115511", "rtn -- " + rtn );
			// 执行具体业务回调，返回位置数据
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					activity.loadUrl("javascript:locationResult(\"" + rtn + "\");");
				}
			};
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * 系统定位
	 */
	private void systemLocation() {
		// 获得位置服务
		Log.d("115511", "systemLocation -- " );
		LocationManager locationManager = null;
		if (locationManager == null) {
			locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		}
		
		Log.d("115511", "locationManager -- " + locationManager.toString() );

		Criteria criteria = new Criteria();
		// 设定精度
		criteria.setAccuracy(Criteria.ACCURACY_MEDIUM);
		criteria.setAltitudeRequired(false);
		criteria.setSpeedRequired(false);
		// 设定成本最低
		criteria.setCostAllowed(false);
		// 电池消耗量需求
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// 方向是否需要
		criteria.setBearingRequired(false);
		String provider = locationManager.getBestProvider(criteria, false);
		Log.d("115511", "provider -- " + provider );

		// Uses cached fixes only, trying GPS first and the network provider second; no fresh
		// location is requested.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		returnSystemLocation(location);
	}

	private void returnSystemLocation(Location location) {
		String rtn = "";
		if (location == null) {
			// This message replaces the data string, so the page gets plain text instead of
			// time|longitude|latitude.
			rtn = "百度与系统定位均失败！";
		} else {
			// Here the time is epoch milliseconds and the coordinates use Double's default
			// formatting.
			rtn = location.getTime() + "|" + location.getLongitude() + "|" + location.getLatitude() + "|系统定位，无法显示具体位置";
		}
		Log.d("115511", "rtn -- " + rtn );

		// 执行具体业务回调
		final String rtn1 = rtn;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				activity.loadUrl("javascript:locationResult(\"" + rtn1 + "\");");
			}
		};
		activity.runOnUiThread(runnable);
	}

	/**
	 * 实现实位回调监听
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// 优先使用百度，百度出错则使用系统定位
			if (location.getLatitude() == 0 && location.getLongitude() == 0 && location.getAddrStr() == null) {
				mLocationClient.stop();
				systemLocation();
			} else {
				mLocationClient.stop();
				returnLocation(location);
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
