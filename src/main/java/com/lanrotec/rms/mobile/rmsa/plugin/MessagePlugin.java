/*
 * Pulls new messages from the server into the local Message table, posts one notification for
 * unread ones and prompts the web page to refresh. It runs on demand or from a repeating alarm
 * that starts MessageService every interval. The Parameter row 'dtime' holds the newest
 * lastModifyTime seen so far; "0" or a missing row selects the endpoint that loads all history. It
 * returns "success", the server's error string, or "el:" plus an exception message.
 */
package com.lanrotec.rms.mobile.rmsa.plugin;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.receiver.MessageService;
import com.lanrotec.rms.mobile.util.DmNotificationActivity;
import com.lanrotec.rms.mobile.util.HttpPlugin;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagePlugin {
	/**
	 * Alarm period in milliseconds: 60 * 1000 = one minute, read each time startAlarm runs.
	 */
	public static long interval = 60 * 1000;
	/**
	 * Shared by startAlarm and cancelAlarm so both build matching PendingIntents and cancel finds
	 * the alarm that start set.
	 */
	private static final int ALARM_CODE_MSG = 10002;
	
	public String uiLoadMessage(HplusActivity act, String params) {
		return loadMessage(act);
	}
	
	public void uiStartAlarm(HplusActivity act, String params) {
		startAlarm(act);
	}
	
	public static void startAlarm(Context context){
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// First trigger is one interval from now; RTC_WAKEUP wakes the device to deliver it.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, getAlarmIntent(context));
	}
	
	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getAlarmIntent(context));
	}
	
	private static PendingIntent getAlarmIntent(Context context) {
		Intent intent = new Intent(context, MessageService.class);
		return PendingIntent.getService(context, ALARM_CODE_MSG, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String loadMessage(final Context context) {
		String result = "success";
		try {
			final DmDbHelper dbh = DmDbHelper.getInstance();
			String s = "";
			
			String serveraddr = context.getString(R.string.server_ip);
			String serverport = context.getString(R.string.server_port);
			String path = "http://" + serveraddr + ":" + serverport + "/rms/system/message!mobileLoadMessageNew";
			
			s = "SELECT * FROM Parameter WHERE id='dtime'";
			String lastLoadTime = "0";
			// A failed read or missing row keeps lastLoadTime at "0", so the request below loads
			// the full history.
			try {
				JSONArray ja = new JSONArray(dbh.selectSql(s));
				if(ja.length() > 0) {
					lastLoadTime = ja.getJSONObject(0).getString("value");
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// 首次加载时取全部历史消息
			if("0".equals(lastLoadTime)) {
				path = "http://" + serveraddr + ":" + serverport + "/rms/system/message!mobileLoadMessageOld";
			}
			
			result = new HttpPlugin().getRequest(path, "data=" + lastLoadTime);
			if(!(result.startsWith("e:") || result.startsWith("el:"))) {
				//同步消息到本地
				JSONArray jtemp = new JSONArray(result);
				if(jtemp.length() > 0) {
					JSONArray jresult = new JSONArray();
					StringBuffer ss = new StringBuffer();
					for(int i=0;i<jtemp.length();i++) {
						ss.append("'" + jtemp.getJSONObject(i).getLong("id") + "',");
						// Every returned id is deleted locally, but only status <= 0 items are
						// reinserted; e.g. ids 5 (status 0) and 7 (status 1) give DELETE ... IN
						// ('5','7') and only 5 comes back.
						if(jtemp.getJSONObject(i).getInt("status") <= 0) {
							JSONObject jitem = jtemp.getJSONObject(i);
							jitem.remove("status");
							jresult.put(jitem);
						}
					}
					// The shortest entry, a quote, one digit, a quote and a comma, is 4
					// characters, so this holds whenever any id was appended; deleteCharAt drops
					// the trailing comma.
					if(ss.length() > 2) {
						s = "DELETE FROM Message WHERE id IN (" + ss.deleteCharAt(ss.lastIndexOf(",")).toString() + ")";
						dbh.executeSqls(new String[]{s});
					}
					for(int i=0;i<jresult.length();i++) {
						// Messages from a first full load get newStatus "0" so old history raises
						// no notification; later loads mark them "1".
						jresult.getJSONObject(i).put("newStatus", (lastLoadTime.equals("0") ? "0" : "1"));
					}
					dbh.insertJsonArray("Message", jresult);
					
					// The newest lastModifyTime in the whole table becomes the next dtime; an
					// empty table keeps the previous value.
					s = "SELECT * FROM Message ORDER BY lastModifyTime DESC LIMIT 0,1";
					jtemp = new JSONArray(dbh.selectSql(s));
					String lastModifyTime = lastLoadTime;
					if(jtemp.length() > 0) {
						lastModifyTime = jtemp.getJSONObject(0).getString("lastModifyTime");
					}
					
					s = "UPDATE Parameter SET value='" + lastModifyTime + "' WHERE id='dtime'";
					dbh.executeSqls(new String[]{s});
				}
				
				//消息通知处理
				s = "SELECT * FROM Message WHERE content<>'' AND newStatus='1'";
				jtemp = new JSONArray(dbh.selectSql(s));
				if(jtemp.length() > 0) {
					String appName = context.getString(R.string.app_name);
					NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification.Builder builder = new Notification.Builder(context);
					builder.setSmallIcon(R.drawable.ic_launcher);
					if (jtemp.length() == 1) {
						// For a single message the ticker has tag-like fragments removed one match
						// at a time, then &nbsp; entities dropped.
						Pattern pattern = Pattern.compile("<(\\S*?)[^>]*>.*?| <.*? />");
						Matcher matcher = pattern.matcher(jtemp.getJSONObject(0).getString("content"));
						String s1 = jtemp.getJSONObject(0).getString("content");
						while (matcher.find()) {
							s1 = s1.replace(matcher.group(), "");
						}
						builder.setTicker(appName + "提醒：" + s1.replaceAll("&nbsp;", ""));
					}else{
						builder.setTicker(appName + "提醒：您有" + jtemp.length() + "条未读消息。");
					}
					builder.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true);
					Intent intent = new Intent(context, DmNotificationActivity.class);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
					if (jtemp.length() == 1) {
						// The content text uses the raw content, tags included, unlike the
						// stripped ticker.
						builder.setContentIntent(pendingIntent).setContentTitle(appName + "提醒").setContentText(jtemp.getJSONObject(0).getString("content"));
					}else{
						builder.setContentIntent(pendingIntent).setContentTitle(appName + "提醒").setContentText("您有" + jtemp.length() + "条未读消息。");
					}
					// Fixed id 1, so each pass replaces the previous notification rather than
					// adding another.
					manager.notify(1, builder.build());
					
					final HplusActivity act = DmApplication.getInstance().getHplusActivity();
					
					if(act != null) {
						// WebView calls must run on the UI thread, and this method may be reached
						// off it.
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								act.getTopWebView().loadUrl("javascript:loadOneNewMessage();");
							}
						});
					}
				}
				
				final HplusActivity act = DmApplication.getInstance().getHplusActivity();
				if(act != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The typeof check keeps pages without displayRedPoint from raising a
							// script error.
							act.getTopWebView().loadUrl("javascript:if(typeof displayRedPoint=='function'){displayRedPoint();}");
						}
					});
				}
				
				result = "success";
			}else {
				System.out.println("===========" + result);
			}
		}catch(Exception e) {
			e.printStackTrace();
			result = "el:" + e.getMessage();
		}
		return result;
	}
}
