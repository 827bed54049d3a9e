/*
 * Schedules and cancels an inexact repeating wake-up alarm that keeps starting ClockService. The
 * two ui methods also set ClockService.ISACTIVITY first, so the service's next check follows the
 * caller instead of re-reading the User table; their params argument is not read.
 */
package com.lanrotec.rms.mobile.rmsa.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;

public class ClockTool {
	private static final int CLOCK_CODE_MSG = 10001;
	/**
	 * 1000 * 60 * 5 = 300000 ms, a five-minute repeat interval.
	 */
	private static final int interval = 1000 * 60 * 5;
	
	
	public void uiStartClock(HplusActivity activity, String params){
		ClockService.ISACTIVITY = true;
		startClock(activity);
	}
	public void uiStopClock(HplusActivity activity, String params){
		ClockService.ISACTIVITY = false;
		stopClock(activity);
	}
	
    
	public static void startClock(Context context) {
		Intent intent = new Intent(context, ClockService.class);
		PendingIntent pi = PendingIntent.getService(context, CLOCK_CODE_MSG,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// A trigger time of 0 is already in the past, so the first start comes right away, then
		// about every interval; RTC_WAKEUP wakes the device for it.
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, 0, interval, pi);
	}

	public static void stopClock(Context context) {
		Intent intent = new Intent(context, ClockService.class);
		// Same request code and target as startClock, so this PendingIntent matches the scheduled
		// one and cancel removes that alarm.
		PendingIntent pi = PendingIntent.getService(context, CLOCK_CODE_MSG,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}
}
