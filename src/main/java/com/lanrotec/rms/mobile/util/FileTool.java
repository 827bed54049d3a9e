/*
 * Deletes files under a path given by the page and starts the person-icon download thread.
 */
package com.lanrotec.rms.mobile.util;

import android.util.Log;

import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.PersonIconDownloadThread;

import java.io.File;

public class FileTool {
	public void deleteFiles(HplusActivity activity, String params) {
		File f = new File(params);
		if (f.exists()) {
			deleteFiles(f);
		}
	}

	/**
	 * Walks directories depth first and calls delete() only on regular files, so the folders
	 * themselves remain. Each visited path is logged.
	 */
	public static void deleteFiles(File file) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] fs = file.listFiles();
				for (File f : fs) {
					deleteFiles(f);
				}
			} else {
				file.delete();
			}
			Log.d("WebLog --------------- ", "file  ------------------------------- :  " + file.getAbsolutePath());
		}
	}

	/**
	 * Deletes the single file or empty directory at path; a missing path is ignored.
	 */
	public static void checkAndDelHeader(HplusActivity activity, String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
			LogUtil.i("已删除:" + path);
		}
	}

	public void downloadPersonIcons(final HplusActivity activity, final String path) {
		Log.d("WebLog --------------- ", "  jjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjjj   :  " + path);
		// Returns as soon as the thread is started; the download work runs on that thread.
		new PersonIconDownloadThread(activity, path).start();
	}
}
