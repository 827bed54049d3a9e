package com.lanrotec.rms.mobile.rmsa.receiver;

import android.content.Intent;

import com.lanrotec.rms.mobile.plt.DmService;
import com.lanrotec.rms.mobile.rmsa.plugin.MessagePlugin;

/**
 * 定时加载新消息
 */
public class MessageService extends DmService {

	public int onStartCommand(Intent intent, int flags, int startId){
		new Thread(){
			@Override
			public void run() {
				MessagePlugin.loadMessage(MessageService.this.getApplicationContext());
			}
		}.start();
		return super.onStartCommand(intent, flags, startId);
	}
}
