/*
 * Service started by ClockTool's repeating alarm. Each start either opens the DialogTool
 * connection on a new thread or cancels that alarm.
 */
package com.lanrotec.rms.mobile.rmsa.receiver;

import android.content.Intent;

import com.lanrotec.rms.im.mina.client.DialogTool;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.plt.DmService;

import org.json.JSONArray;

public class ClockService extends DmService {

	public static Boolean ISACTIVITY = null;
	
	public int onStartCommand(Intent intent, int flags, int startId){
		// ISACTIVITY is worked out once per process unless ClockTool's ui methods set it. It is
		// true when the local User table has at least one row; a failed query counts as false.
		if(ISACTIVITY==null){
			try {
				DmDbHelper dbh = DmDbHelper.getInstance();
				JSONArray us = new JSONArray(dbh.selectSql("SELECT * FROM User"));
				if(us.length()>0){
					ISACTIVITY = true;
				}else{
					ISACTIVITY = false;
				}
			} catch (Exception e) {
				ISACTIVITY = false;
				e.printStackTrace();
			}
		}
		// The connection needs both a known user and a network. Otherwise the repeating alarm is
		// cancelled, so this service is not woken again until startClock runs.
		if(ISACTIVITY && NetstateReceiver.getNetAvailable(this.getApplicationContext())){
			new Thread(){
				@Override
				public void run() {
					DialogTool.connect(ClockService.this.getApplicationContext());
				}
			}.start();
		}else{
			ClockTool.stopClock(this.getApplicationContext());
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
