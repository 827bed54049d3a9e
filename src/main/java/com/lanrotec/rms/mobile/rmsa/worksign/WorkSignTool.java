/*
 * Schedules one-shot attendance reminders from settings stored in the local database.
 * initSettingParam loads sign-in time, sign-out time, reminder lead minutes and working days into
 * static fields once. setting then picks the next sign-in or sign-out point after a given time and
 * sets a wake-up alarm for WorkSignService that many minutes earlier. WorkSignService calls
 * settingNext when the alarm fires, which schedules the reminder after that, so the chain
 * continues one alarm at a time.
 */
package com.lanrotec.rms.mobile.rmsa.worksign;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.util.LogUtil;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONArray;

public class WorkSignTool {
	
	/**
	 * """""""""""""环境初始化 信息""""""""""""""""""""""
	 */
	public static Boolean finishinit = false;
	public static String[] workingDay = null; // 1234567 工作日
	public static String signin = null; // 上班签到时间
	public static String signout = null; // 下班签到时间
	public static Integer aheadtime = null; // 提前时间
	
	/**
	 * Today's sign-in and sign-out instants are built on ctime's date with seconds and
	 * milliseconds zeroed. Example: signin 09:00 and aheadtime 10 give tt = 600000 ms. At 08:30
	 * the gap of 30 minutes exceeds tt, so the alarm is set for 08:50; at 08:55 it fires at once.
	 */
	public static void setting(Context context, Long ctime){		
		if(finishinit || initSettingParam()){
			LogUtil.i("592536 -- 001 -- ");
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(ctime);
			Calendar signIn = Calendar.getInstance();
			signIn.setTimeInMillis(ctime);
			signIn.set(Calendar.SECOND, 0);
			signIn.set(Calendar.MILLISECOND, 0);
			Calendar signOut = Calendar.getInstance();
			signOut.setTimeInMillis(ctime);
			signOut.set(Calendar.SECOND, 0);
			signOut.set(Calendar.MILLISECOND, 0);
			signIn.set(Calendar.HOUR_OF_DAY, Integer.parseInt(signin.split(":")[0]));
			signIn.set(Calendar.MINUTE, Integer.parseInt(signin.split(":")[1]));
			signOut.set(Calendar.HOUR_OF_DAY, Integer.parseInt(signout.split(":")[0]));
			signOut.set(Calendar.MINUTE, Integer.parseInt(signout.split(":")[1]));
			// Calendar numbers Sunday 1 to Saturday 7; subtracting 1 and mapping 0 to 7 gives the
			// stored scale of Monday 1 to Sunday 7.
			int dayofweek = signIn.get(Calendar.DAY_OF_WEEK)-1;
			if(dayofweek == 0) // 星期日为7
				dayofweek = 7;
			boolean indayofweek = false;
			for(String day:workingDay){
				if(Integer.valueOf(day)==dayofweek){
					indayofweek = true;
					break;
				}
					
			}
			LogUtil.i("592536 -- 002 -- ");
			try {
				DmDbHelper dbh = DmDbHelper.getInstance();
				JSONArray ps = new JSONArray(dbh.selectSql("SELECT * FROM AttendanceConfig WHERE code='ReminderTime'"));
				// The lead time is read again on every call, so a changed ReminderTime applies
				// without reloading the other settings; if the read fails, the earlier value
				// stays.
				aheadtime = Integer.valueOf(ps.getJSONObject(0).getString("value"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// A lead time of 0 schedules nothing.
			if(aheadtime != 0){
				
				LogUtil.i("592536 -- 003 -- ");
				
				Long tt = aheadtime * 60 * 1000L;
				LogUtil.i("592536 -- aheadtime -- " + aheadtime + "分钟");
				LogUtil.i("592536 -- aheadtime second -- " + tt + "毫秒");
				LogUtil.i("592536 -- currentTime  -- " + System.currentTimeMillis());
				LogUtil.i("592536 -- 上班提醒时间 -- " + signIn.getTimeInMillis());
				LogUtil.i("592536 -- 下班提醒时间 -- " + signOut.getTimeInMillis());
				LogUtil.i("592536 -- 测试Version -- " + "005");
				LogUtil.i("592536 立马打卡毫秒数 -- "+System.currentTimeMillis());
				
				if(!indayofweek){
					// Stored day n maps back to Calendar day n + 1. Setting DAY_OF_WEEK stays
					// inside the current week, so a result not after ctime is pushed 7 days on.
					// Example: Saturday 10:00 with days 1,2,3,4,5 becomes next Monday 09:00, minus
					// the lead time.
					signIn.set(Calendar.DAY_OF_WEEK, Integer.valueOf(workingDay[0]) + 1);
					if(signIn.getTimeInMillis() <= ctime)
						signIn.add(Calendar.DATE, 7);
					signIn.add(Calendar.MINUTE, -aheadtime);
					settingMsg(context, signIn.getTimeInMillis(), "上下班");
				}else if(ctime < signIn.getTimeInMillis()){	
					if((signIn.getTimeInMillis()-ctime) > tt){
						signIn.add(Calendar.MINUTE, -aheadtime);
						settingMsg(context, signIn.getTimeInMillis(), "上下班");
					}
					else{
						settingMsg(context, System.currentTimeMillis(), "上下班");
					}
				}
				else if(ctime > signIn.getTimeInMillis() && ctime < signOut.getTimeInMillis()){
					if((signOut.getTimeInMillis()-ctime) > tt){
						signOut.add(Calendar.MINUTE, -aheadtime);
						settingMsg(context, signOut.getTimeInMillis(), "上下班");
					}
					else{
						settingMsg(context, System.currentTimeMillis(), "上下班");
					}
				}
				else{
					// The last listed working day counts as the week's end, and the list's first
					// day is taken as next week's start.
					if(dayofweek == Integer.valueOf(workingDay[workingDay.length-1])){
						signIn.set(Calendar.DAY_OF_WEEK, Integer.valueOf(workingDay[0]) + 1);
						if(signIn.getTimeInMillis() <= ctime)
							signIn.add(Calendar.DATE, 7);
						signIn.add(Calendar.MINUTE, -aheadtime);
						settingMsg(context, signIn.getTimeInMillis(), "上下班");
					}
					else{
						do // 下一个工作日
							signIn.add(Calendar.DAY_OF_MONTH, 1);
						while(!Arrays.asList(workingDay).contains(String.valueOf((signIn.get(Calendar.DAY_OF_WEEK)+5)%7+1)));
						signIn.add(Calendar.MINUTE, -aheadtime);
						settingMsg(context, signIn.getTimeInMillis(), "上下班");
					}
				}
			}
		}
	}
	
	public static void setting(Context context){
		setting(context, System.currentTimeMillis());
	}
	
	/**
	 * Sleeps the lead time plus 10 s so the clock has passed the point just reminded about.
	 * Example: an 08:50 alarm with a 10-minute lead re-plans at about 09:00:10, which selects the
	 * sign-out reminder.
	 */
	public static void settingNext(final Context context){
		new Thread(){
			public void run() {
				try {
					DmDbHelper dbh = DmDbHelper.getInstance();
					JSONArray ps = new JSONArray(dbh.selectSql("SELECT * FROM AttendanceConfig WHERE code='ReminderTime'"));
					aheadtime = Integer.valueOf(ps.getJSONObject(0).getString("value"));
					Thread.sleep(aheadtime*60*1000+10*1000);
					setting(context, System.currentTimeMillis());
				} catch (Exception e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}
	
	private static void settingMsg(Context context, Long startTime, String type){
		Intent intent = new Intent(context, WorkSignService.class);
		intent.putExtra("type", type);
		// Request code 0 and the same target give one PendingIntent for every reminder. Setting an
		// alarm for an existing PendingIntent replaces it, so only one reminder is pending at a
		// time.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);		
		LogUtil.i("592536 -- 4004  -- ");
		// The 500 ms offset places the alarm just after the computed instant; RTC_WAKEUP wakes the
		// device for it.
		am.set(AlarmManager.RTC_WAKEUP, startTime+500, pi);		
	}
	
	public static void getAlarmTest(Context context){
	}
	
	private static boolean initSettingParam(){
		try {
			DmDbHelper dbh = DmDbHelper.getInstance();
			JSONArray ps = new JSONArray(dbh.selectSql("SELECT * FROM AttendanceTime"));
			
			// Each range is split on "-" and the part after it kept, so "08:30-09:00" yields
			// "09:00", which setting splits on ":".
			signin  = ps.getJSONObject(0).getString("onDutyTimeRange").split("-")[1]; //签到时间
			
			LogUtil.i("592536 -- signin  -- "+ signin);
			
			signout = ps.getJSONObject(0).getString("offDutyTimeRange").split("-")[1];//签退时间
			
			LogUtil.i("592536 -- signout -- " + signout);
			
				LogUtil.i("592536 -- aheadtime -- begain");
				ps = new JSONArray(dbh.selectSql("SELECT * FROM AttendanceConfig WHERE code='ReminderTime'"));
				aheadtime = Integer.valueOf(ps.getJSONObject(0).getString("value"));
				LogUtil.i("592536 -- aheadtime -- " + ps.getJSONObject(0).getString("value"));
				
				ps = new JSONArray(dbh.selectSql("SELECT * FROM AttendanceConfig WHERE code='WorkingDay'"));
				// Working days are a comma list on the Monday 1 to Sunday 7 scale, such as
				// "1,2,3,4,5".
				workingDay = ps.getJSONObject(0).getString("value").split(",");
				LogUtil.i("592536 -- workingDay -- " + ps.getJSONObject(0).getString("value"));
			
		} catch (Exception e) {
			
			LogUtil.i("592536 -- Exception -- " + e.toString());
			
			// Any failed read clears every field, so setting schedules nothing until a later call
			// loads successfully.
			workingDay = null;
			signin = null;
			signout = null;
			aheadtime = null;
			
			return false;
		}
		
		// finishinit becomes true only after this check passes. From then on the times and working
		// days stay cached for the life of the process.
		if(workingDay==null || "".equals(workingDay[0])
		|| signin==null || "".equals(signin)
		|| signout==null || "".equals(signout)
		|| aheadtime==null || "".equals(aheadtime))
			return false;
		else
			finishinit = true;
			return true;
	} 
}
