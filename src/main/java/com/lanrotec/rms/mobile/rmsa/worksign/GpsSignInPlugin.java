/*
 * Gives the web page a one-shot location for signing in, and passes reminder scheduling to
 * WorkSignTool. signIn checks the network, then starts a location client that fires repeatedly.
 * The listener stops the client on the first usable fix, and returnLocation looks up an address
 * over HTTP. The result is sent back to the page by calling its signInResult JavaScript function
 * on the UI thread. The activity field is set by signIn and read later by returnLocation, so
 * signIn must run first.
 */
package com.lanrotec.rms.mobile.rmsa.worksign;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.lanrotec.rms.mobile.plt.DmHttpRequest;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.text.NumberFormat;

import org.json.JSONObject;

public class GpsSignInPlugin {

	private final double DVALUE_LAT = 0.0060;
	private final double DVALUE_LNG = 0.0065;
	private final String URL_AMAP = "http://restapi.amap.com/v3/geocode/regeo" ;
	private final String URL_AMAP_PARAM = "key=YOUR_AMAP_KEY&location=" ;
	private HplusActivity activity = null;
	private LocationClient mLocationClient = null;
	
	/**
	 * Both reminder entry points ignore params and always return "success", whatever
	 * WorkSignTool.setting did.
	 */
	public String remind(HplusActivity activity,String params){
		Log.d("669933", "004" );
		WorkSignTool.setting(activity);
		return "success";
	}
	
	public String remindBg(Context activity,String params){
		WorkSignTool.setting(activity);
		return "success";
	}
	
	public String signIn(HplusActivity activity,String params){
		String checkStr = "";
		ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// The result is "nonet" with no active network, otherwise the empty string; in the "nonet"
		// case no location is requested and the page gets no callback.
		if(mNetworkInfo == null || !mNetworkInfo.isAvailable())
			checkStr+="nonet";
		
		if(!"nonet".equals(checkStr)){
			this.activity = activity;
			// The client and listener are created once per plugin instance; later calls only
			// restart the same client.
			if(mLocationClient == null){
				mLocationClient = new LocationClient(activity);
				MyLocationListenner myListener = new MyLocationListenner();
				mLocationClient.registerLocationListener(myListener);
				setLocationOption(mLocationClient);
			}	
			mLocationClient.start();
		}
		return checkStr;
	}
	
	/**
	 * GPS on, full address requested, bd09ll coordinates, a fix every 5000 ms and no cached fixes.
	 */
	private void setLocationOption(LocationClient mLocationClient){
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setCoorType("bd09ll");
		option.setScanSpan(5000);
		option.disableCache(true);
		option.setServiceName("com.baidu.location.service_v2.9");
		mLocationClient.setLocOption(option);
	}
	
	public class MyLocationListenner implements BDLocationListener {
		public void onReceiveLocation(BDLocation location) {
			// A fix counts once either coordinate is non-zero or an address string is present.
			// Stopping here makes each signIn yield a single result.
			if(location.getLatitude()!=0.0 || location.getLongitude()!=0.0 || location.getAddrStr()!=null){
				mLocationClient.stop();
				returnLocation(location);
			}
		}
		public void onReceivePoi(BDLocation poiLocation) {}
	}
	
	private void returnLocation(BDLocation location){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);  
		nf.setMaximumFractionDigits(10); 
		String rtn = "";
		// If neither coordinate is positive, rtn stays empty and the page receives an empty
		// string.
		if (location != null && (location.getLongitude() > 0 || location.getLatitude() > 0)) {
			String address = null;
			try {
				// The DVALUE constants are subtracted from the coordinates before the query. Any
				// failure in the request or in the regeocode.formatted_address lookup leaves
				// address null.
				String param = URL_AMAP_PARAM+(location.getLongitude()-DVALUE_LNG)+","+(location.getLatitude()-DVALUE_LAT);
				String rtn1 = new DmHttpRequest(activity).loadString("GET", URL_AMAP, param);
				address = new JSONObject(rtn1).getJSONObject("regeocode").getString("formatted_address");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Format is time|longitude|latitude|address. Coordinates use the default locale with
			// no grouping and up to 10 fraction digits. The location's own address string is used
			// when the lookup failed.
			rtn = location.getTime()+"|"+nf.format(location.getLongitude())+"|"+nf.format(location.getLatitude())+"|"+(address==null?location.getAddrStr():address);
		}
		final String rtn1 = rtn;
		Runnable runnable = new Runnable(){
		    public void run(){
		    	// quote the result so it stays a plain JavaScript string literal
		    	activity.loadUrl("javascript:signInResult("+JSONObject.quote(rtn1)+");");
		    }
		};
		// loadUrl is posted to the UI thread because this method runs from the location callback.
		activity.runOnUiThread(runnable);
	}

}
