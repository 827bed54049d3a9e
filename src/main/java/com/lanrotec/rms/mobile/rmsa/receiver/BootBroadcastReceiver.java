/*
 * Restores both alarms after a reboot: the attendance reminder is rescheduled through
 * GpsSignInPlugin, and ClockTool's repeating ClockService alarm is started again.
 */
package com.lanrotec.rms.mobile.rmsa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrotec.rms.mobile.rmsa.worksign.GpsSignInPlugin;

public class BootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 闹钟不会在重启后保留，重新设置考勤提醒与消息时钟
		new GpsSignInPlugin().remindBg(context, "");
		ClockTool.startClock(context);
	}
}
