/*
 * Downloads the response of the server's loadPersonIcons endpoint into the file at path, on its
 * own thread once started.
 */
package com.lanrotec.rms.mobile.rmsa.plugin;

import android.content.Context;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmHttpRequest;

import java.io.File;

/**
 * 下载人员头像到指定文件
 */
public class PersonIconDownloadThread extends Thread {
	private Context context = null;
	private String path = null;

	public PersonIconDownloadThread(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	@Override
	public void run() {
		String urlpath = "http://" + context.getString(R.string.server_ip) + ":" + context.getString(R.string.server_port)
				+ "/rms/system/person!loadPersonIcons";
		// downFile takes a directory and a name, so the path is split; a bare file name yields a
		// null parent.
		File f = new File(path);
		new DmHttpRequest(context).downFile(urlpath, "", f.getParent(), f.getName());
	}
}
