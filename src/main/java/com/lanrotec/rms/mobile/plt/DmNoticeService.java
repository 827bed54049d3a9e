/*
 * Posts a system notification for each start command, built from intent extras: a target class
 * name, a category that picks how a tap is delivered, a message id, an icon, a title and content
 * text. The tap target is wrapped in a PendingIntent whose kind (broadcast, activity or service)
 * follows the category. The notification is then shown under the message id, so a later command
 * with the same id replaces the earlier notification. Exceptions are logged and swallowed, and the
 * command is then passed on to DmService's onStartCommand.
 */
package com.lanrotec.rms.mobile.plt;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.util.LogUtil;

public class DmNoticeService extends DmService{
	/**
	 * Each id serves as both the notification id and the PendingIntent request code, one per
	 * purpose, so messages of the same kind overwrite each other in the notification shade.
	 */
	public static final Integer MSGID_DEFAULT = 1; 			//默认的系统主体当前的消息提示
	public static final Integer MSGID_NOTICE = 2; 	 		//每日任务通知的消息提示
	public static final Integer MSGID_DIALOG = 3; 	 		//从其他模块以新浮动窗口形式展示的某些消息,具备唯一性
	public static final Integer MSGID_GPS = 4; 	 			//GPS定位启用消息
	public static final Integer MSGID_WORKSIGN = 5; 		//考勤签到消息
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			LogUtil.i("592536 -- 009  -- ");
			String catogory = intent.getStringExtra("catogory");				//消息跳转类别，Service/Broadcast/Activity
			// When no msgid extra is present it falls back to MSGID_DEFAULT (1).
			Integer msgid = intent.getIntExtra("msgid", MSGID_DEFAULT); 		//消息ID提示种类，每种/每个用途有唯一的ID。最广泛的默认ID为1.其他的可作规划。
			Integer iconres = intent.getIntExtra("icon",R.drawable.ic_launcher);//icon资源id
			String title = intent.getStringExtra("title");						//主要标题
			String msg = intent.getStringExtra("msg"); 							//发送自各处的提示语
			String content = intent.getStringExtra("content");					//内容体说明，分别显示
			String clazz = intent.getStringExtra("clazz");						//消息过来后跳转的类名
			
			LogUtil.i("592536 -- 100  -- ");
			
			// clazz must be a fully qualified class name that Class.forName can load; if it is
			// missing or unknown, the exception goes to the catch below and no notification is
			// shown.
			Intent intentClick = new Intent(DmNoticeService.this, Class.forName(clazz)); 
			intentClick.setAction("notification_clicked");
			// Only msg is forwarded to the tap target; title and content appear in the
			// notification but are not passed on.
			intentClick.putExtra("msg", msg);
			
			LogUtil.i("592536 -- 101  -- ");
	        PendingIntent pendingIntent;  
	        // Any category other than "Broadcast" or "Activity" falls through to a service
	        // PendingIntent.
	        if(catogory.equals("Broadcast")){
	        	LogUtil.i("592536 -- pendingIntent  -- Broadcast");
	        	// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
	        	// same request code, so the newest msg for a msgid wins; FLAG_ONE_SHOT lets it
	        	// fire only once.
	        	pendingIntent = PendingIntent.getBroadcast(this, msgid, intentClick, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);  
	        	
	        }
	        else if(catogory.equals("Activity")){
	        	LogUtil.i("592536 -- pendingIntent  -- Activity");
	        	pendingIntent = PendingIntent.getActivity(this, msgid, intentClick, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);  
	        }
	        else{
	        	LogUtil.i("592536 -- pendingIntent  -- Service");
	        	pendingIntent = PendingIntent.getService(this, msgid, intentClick, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);  
	        }
	        
        	LogUtil.i("592536 -- 102  -- ");
        	Context context = getApplicationContext() ;
        	NotificationManager noticeManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        	
        	@SuppressWarnings("deprecation")
			Notification.Builder builder = new Notification.Builder(context);
        	// The ticker joins title and content as "title:content". Auto-cancel removes the
        	// notification when it is tapped, and only the default sound is used.
        	builder.setSmallIcon(iconres).setTicker(title + ":" + content).setDefaults(Notification.DEFAULT_SOUND)
        	.setAutoCancel(true).setContentTitle(title).setContentText(content).setContentIntent(pendingIntent);
        	
        	LogUtil.i("592536 -- 103  -- ");
        	
        	//发送到系统通知栏显示
        	noticeManager.notify(msgid, builder.build()); 
        	   
        	LogUtil.i("592536 -- 104  -- ");
        } catch (Exception e) {
        	LogUtil.i("592536 -- 105  --Exception " + e.toString());
            e.printStackTrace();
        }					
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
