/*
 * On the notification_clicked action, starts the app's launch activity from the application
 * context; any other action is ignored.
 */
package com.lanrotec.rms.mobile.rmsa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lanrotec.rms.mobile.plt.DmApplication;

public class SignBroadcastReceiver extends BroadcastReceiver {

	public static final String TYPE = "type";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("notification_clicked".equals(action)) {
		    try {
				Intent i = DmApplication.getInstance().getPackageManager().getLaunchIntentForPackage("com.lanrotec.rms"); 
				DmApplication.getInstance().startActivity(i);
		    } catch (Exception e) {
		    	// Any exception while launching is shown to the user as a long toast of its text
		    	// rather than thrown.
		    	Toast.makeText(DmApplication.getInstance(), e.toString(), Toast.LENGTH_LONG).show();
		    }
		}
	}
}
