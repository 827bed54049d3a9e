/*
 * Keeps a static cached answer to whether an active network is available. The cache is recomputed
 * only when the connectivity broadcast clears it; until then the stored value is returned.
 */
package com.lanrotec.rms.mobile.rmsa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanrotec.rms.mobile.util.AppLog;

public class NetstateReceiver extends BroadcastReceiver {
	private static Boolean netAvailable = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Clearing first forces getNetAvailable to query ConnectivityManager again; every other
		// caller gets the cached value until the next broadcast.
		netAvailable = null;
		getNetAvailable(context);
		AppLog.debug("Net", "网络"+(netAvailable?"开启":"关闭"));
	}
	
	public static boolean getNetAvailable(Context context){
		if(netAvailable==null){
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni!=null && ni.isAvailable()){
				netAvailable = true;
			}else{
				netAvailable = false;
			}
		}
		return netAvailable;
	}
}
