package com.easemob.chatuidemo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.easemob.util.EMLog;

/** Stand-in for Easemob's incoming call receiver: calls are not rebuilt, the call is logged. */
public class CallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		EMLog.d("CallReceiver", "incoming call from " + intent.getStringExtra("from"));
	}
}
