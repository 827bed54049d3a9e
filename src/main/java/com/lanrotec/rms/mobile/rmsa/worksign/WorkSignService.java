/*
 * Service started by WorkSignTool's reminder alarm. It asks DmNoticeService to show the attendance
 * notice, whose click goes to SignBroadcastReceiver, then has the next reminder scheduled.
 */
package com.lanrotec.rms.mobile.rmsa.worksign;

import android.content.Intent;

import com.lanrotec.rms.mobile.plt.DmNoticeService;
import com.lanrotec.rms.mobile.plt.DmService;
import com.lanrotec.rms.mobile.util.LogUtil;

public class WorkSignService extends DmService {
	public int onStartCommand(Intent intent, int flags, int startId){
		LogUtil.i("592536 -- 005  -- ");
		// Only starts carrying the type extra set by settingMsg act; a restart with a null intent
		// or no extras just falls through to the base class.
		if(intent!=null && intent.getExtras()!=null && intent.getExtras().containsKey("type")){
			LogUtil.i("592536 -- 006  -- ");
			Intent intent1 = new Intent(getApplicationContext(), DmNoticeService.class);
			intent1.putExtra("catogory", "Broadcast");
			intent1.putExtra("msgid", DmNoticeService.MSGID_WORKSIGN);
			intent1.putExtra("title", "考勤提醒");
			intent1.putExtra("msg", "kaoqing");
			intent1.putExtra("content", "考勤：时间差不多了，该去打卡啦");
			intent1.putExtra("clazz", "com.lanrotec.rms.mobile.rmsa.receiver.SignBroadcastReceiver");
			LogUtil.i("592536 -- 007  -- ");
			this.startService(intent1);
			LogUtil.i("592536 -- 008  -- ");
			// Runs after the notice request so the following reminder is queued; settingNext waits
			// on its own thread, so this method returns at once.
			WorkSignTool.settingNext(getApplicationContext());
			
		}
        return super.onStartCommand(intent, flags, startId);
	}
}
