/*
 * Builds a local path under external storage for an image URL, then starts a background thread
 * that downloads the image to that path. The path is returned at once, before the file may exist.
 * The file name is whatever follows the last '=' in the URL. The directory, file name and path
 * live in shared static fields, so each call replaces the values left by the previous one.
 */
package com.lanrotec.rms.mobile.rmsa.plugin;

import android.content.Context;
import android.os.Environment;

import com.lanrotec.rms.mobile.plt.DmHttpRequest;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.io.File;

public class BillBoardImgDownload {
	
	public static String newImgUrl = "";
	public static String dirName = "";
	public static String fileName = "";
	private static Context context = null;
	public static final String RootFileDrectory = "Android/data";
	public static final String FileDrectory = "billboard";
	public static final String appName = "Rms";
	
	
	
	public static String getImgPath(HplusActivity context, final String path) {
		 dirName = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+
				 			 RootFileDrectory+File.separator+appName+File.separator+FileDrectory+File.separator;
		 BillBoardImgDownload.context = context;
		 // With no '=' in the URL, lastIndexOf gives -1, so the whole path becomes the file name.
		 fileName = path.substring(path.lastIndexOf("=")+1);
		 newImgUrl = dirName + fileName;
		File file = new File(dirName);
		if (!file.exists()) {
			file.mkdirs();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {	
				DownloadImg(path);
			}
		}).start();	
		return newImgUrl;
	}

	public static void DownloadImg(String params) {
		new DmHttpRequest(context).downFile(params, "", dirName, params.substring(params.lastIndexOf("=")+1));
	}
}
