/*
 * Downloads a file described by a JSON parameter string on a background thread and reports the
 * outcome to the top WebView's finishDownload function on the UI thread. start parses the JSON and
 * builds the target path synchronously, then returns at once. The thread picks the server URL from
 * "type" and branches on the response content type: an error string, a text body, or a saved
 * file's details.
 */
package com.lanrotec.rms.mobile.util;

import android.os.Environment;
import android.util.Log;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 该类负责文件下载
 *
 */
public class FileDownloadPlugin {

	public final static String FileDrectory = "file";
	public final static String RootFileDrectory = "Android/data";

	/**
	 * 在后台线程下载文件，完成后回调页面的finishDownload
	 */
	public String start(final HplusActivity activity, String params) throws Exception {
		// Bad JSON or a missing "name" throws here, before the thread starts, so the caller gets
		// the exception rather than finishDownload.
		final JSONObject o = new JSONObject(params);
		Log.d("559966", "params  ------   " + params);
		final String serverip = activity.getResources().getString(R.string.server_ip);
		final String serverport = activity.getResources().getString(R.string.server_port);
		Log.d("559966", serverip);
		Log.d("559966", serverport);
		final String appName = activity.getResources().getString(R.string.appName);
		// dirName ends with a separator, so for name "report.pdf" fileName is <external
		// storage>/Android/data/<appName>/file/report.pdf.
		final String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ RootFileDrectory + File.separator + appName + File.separator + FileDrectory + File.separator;

		final String fileName = dirName + o.getString("name");

		new Thread() {
			@Override
			public void run() {
				try {

					String url = null;

					Log.d("559966", "document.type===" + o.getString("type"));

					// Only "ref" and "doc" set a URL; for any other type url stays null, new URL
					// throws, and the catch block reports the error string.
					if ("ref".equals(o.getString("type"))) {
						url = "http://" + serverip + ":" + serverport + "/rms" + "/file/file!downloadFile?id="
								+ o.getLong("id");
					} else if ("doc".equals(o.getString("type"))) {
						url = "http://" + serverip + ":" + serverport + "/rms" + "/file/document!downloadDocument?id="
								+ o.getLong("id");
					}

					Log.d("559966", "downloadurl====" + url);

					URL u = new URL(url);
					HttpURLConnection ts = (HttpURLConnection) u.openConnection();
					// 真正开始连接
					final int contentLength = ts.getContentLength();
					System.out.println("559966------contentLength----" + contentLength);
					System.out.println("559966------getResponseMessage----" + ts.getResponseMessage());
					InputStream input = ts.getInputStream();

					System.out.println("559966------type==============" + ts.getContentType());

					// A missing Content-Type ends the download without reading the body.
					if (ts.getContentType() == null) {
						input.close();
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.d("559966", "el:服务器下载异常-------------===");
								activity.getTopWebView().loadUrl("javascript:finishDownload('el:服务器下载异常');");
							}
						});
					} else {
						// Any type containing "text" is buffered whole in memory and decoded as
						// UTF-8, whatever charset the header names.
						if (ts.getContentType().contains("text")) {
							// 文本响应：读取内容直接回传给页面
							ByteArrayOutputStream bo = new ByteArrayOutputStream();
							byte[] b = new byte[10240];
							int len;
							while ((len = input.read(b)) != -1) {
								bo.write(b, 0, len);
							}
							input.close();
							final String str = new String(bo.toByteArray(), "UTF-8");

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.d("559966", "服务器下载wanbi-------------===  :  " + str);
									// JSONObject.quote escapes quotes and control characters, so
									// the body reaches the page as one JavaScript string literal.
									activity.getTopWebView().loadUrl("javascript:finishDownload(" + JSONObject.quote(str) + ");");
								}
							});
						} else {

							// 文件夹
							File dir = new File(dirName);
							if (!dir.exists()) {
								dir.mkdirs();
							}
							File f = new File(fileName);
							if (!f.exists()) {
								f.createNewFile();
							}
							// FileOutputStream truncates an existing file, so a repeat download
							// under the same name overwrites it.
							FileOutputStream out = new FileOutputStream(f);
							byte[] data = new byte[1024 * 4];
							int temp;
							while (true) {
								if ((temp = input.read(data)) == -1) {
									break;
								}
								// 真正写文件
								out.write(data, 0, temp);
							}
							input.close();
							out.close();

							final JSONObject fileObj = new JSONObject();
							fileObj.put("id", o.getLong("id"));
							fileObj.put("name", o.getString("name"));
							fileObj.put("path", fileName);
							// This is the Content-Length read before the body, or -1 when the
							// server sent none. fileObj is passed quoted, so the page receives
							// JSON text rather than an object.
							fileObj.put("totalSize", contentLength);

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									activity.getTopWebView()
											.loadUrl("javascript:finishDownload(" + JSONObject.quote(fileObj.toString()) + ");");
								}
							});
						}

					}

				} catch (Exception e) {
					// Network and I/O failures end here, including getInputStream throwing on HTTP
					// error statuses. They produce the same 'el:' message as a null content type.
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.getTopWebView().loadUrl("javascript:finishDownload('el:服务器下载异常');");
						}
					});
				}

			}
		}.start();
		return "";
	}
}
