/*
 * Handles notification broadcasts by dismissing the notification whose id comes in the "type"
 * extra. For the "notification_clicked" action it also forwards the "msg" extra to the main page's
 * onNotificationArrived script, tagged 'click'.
 */
package com.lanrotec.rms.mobile.util;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrotec.rms.mobile.plt.DmApplication;

public class DmNotificationBroadcostReceiver extends BroadcastReceiver {
	public static final String TYPE = "type";

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.i("ccccccccccccccc  -- DmNotificationBroadcostReceiver --" + "onReceive ");
		String action = intent.getAction();
		int type = intent.getIntExtra(TYPE, -1);
		// -1 is the default when the extra is absent, so nothing is cancelled then; otherwise the
		// cancel happens whatever the action is.
		if (type != -1) {
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(type);
		}

		if (action.equals("notification_clicked")) {
			String msg = intent.getStringExtra("msg");
			// msg is spliced in unquoted, so it must already be a valid JavaScript expression,
			// such as a JSON object literal.
			DmApplication.getInstance().getHplusActivity()
					.execJsFunctionInMainPage("onNotificationArrived(" + msg + ",'click')");
		}
	}
}
