package com.lanrotec.rms.mobile.plt;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 后台服务基类
 */
public class DmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
