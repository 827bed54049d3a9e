package com.lanrotec.rms.mobile.plt;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局未捕获异常处理：记录到EminAppException后交给原处理器
 */
public class DmCrashExceptionHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler defaultHandler;

	private DmCrashExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		this.defaultHandler = defaultHandler;
	}

	public static void init(Context context) {
		Thread.setDefaultUncaughtExceptionHandler(
				new DmCrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("info", ex.toString());
			jo.put("time", System.currentTimeMillis());
			DmDbHelper.getInstance().insertJsonArray("EminAppException", new JSONArray().put(jo));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
}
