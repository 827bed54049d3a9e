package com.lanrotec.rms.mobile.util;

import android.util.Log;

/**
 * 日志工具类，默认TAG输出到android.util.Log
 */
public class LogUtil {
	private static final String TAG = "RMS";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
