package com.lanrotec.rms.mobile.util;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmApp;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 软件升级
 */
public class AppUpdate {
	private final String downloaduri = "/meris/system!apkdown";

	/**
	 * 检查版本更新
	 * 
	 * @param activity
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public String check(final HplusActivity activity, String params) throws Exception {
		new Thread() {
			public void run() {
				final String serverip = activity.getResources().getString(R.string.server_ip);
				final String serverport = activity.getResources().getString(R.string.server_port);
				String urlpath = "http://" + serverip + ":" + serverport + downloaduri;
				String version = getVersion(activity, "");
				HttpPlugin hp=new HttpPlugin();
				final String rtn=hp.getRequest(urlpath, "appcode="+activity.getResources().getString(R.string.app_code)+"&version=" + version);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (activity != null) {
							activity.getTopWebView().loadUrl("javascript:if(typeof checkAppUpdateResult=='function')checkAppUpdateResult(" + JSONObject.quote(rtn) + ");");
						}
					}
				});
			}
		}.start();
		return "";
	}

	/**
	 * 软件升级
	 * 
	 * @param activity
	 * @param params
	 *            软件size
	 * @return
	 * @throws Exception
	 */
	@SuppressLint("HandlerLeak")
	public String update(final HplusActivity activity, String params, final boolean needToRestart) throws Exception {
		final String app_code = activity.getResources().getString(R.string.app_code);
		final String serverip = activity.getResources().getString(R.string.server_ip);
		final String serverport = activity.getResources().getString(R.string.server_port);
		final String appName = activity.getResources().getString(R.string.appName);
		final String urlpath = "http://" + serverip + ":" + serverport + downloaduri;
		final String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appName + ".apk";
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle("文件大小：" + params);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setIndeterminate(false);
		dialog.setCancelable(false);
		dialog.setMessage("努力下载中，请稍候...0%");
		dialog.show();
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				dialog.setMessage("努力下载中，请稍候..." + msg.what + "%");
			}
		};

		final Handler handlerover = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};

		new Thread() {
			public void run() {
				try {
					URL u = new URL(urlpath + "?appcode=" + app_code);
					HttpURLConnection connection = (HttpURLConnection) u.openConnection();
					int allsize = connection.getContentLength();
					dialog.setMax(allsize);
					int smallContent = allsize / 100;
					InputStream input = connection.getInputStream();
					File f = new File(fileName);
					if (!f.exists()) {
						f.createNewFile();
					}
					FileOutputStream out = new FileOutputStream(f);
					byte[] data = new byte[4096];
					int numread = 0;
					while (true) {
						int temp = input.read(data);
						if (temp == -1) {
							break;
						}
						out.write(data, 0, temp);
						dialog.setProgress(numread += temp);
						// 长度未知或过小时不计算百分比
						handler.sendEmptyMessage(smallContent > 0 ? numread / smallContent : 0);
					}
					input.close();
					out.close();
					dialog.cancel();
					handlerover.sendEmptyMessage(1);

					if (needToRestart) {// 删除数据库
						DmDbHelper dh = DmDbHelper.getInstance();
						dh.delDatabaseFile();
					}

					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
					activity.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					if (dialog.isShowing()) {
						dialog.cancel();
					}
				}
			}

		}.start();

		return "";
	}

	/**
	 * 下载头像压缩文件
	 * 
	 * @param activity
	 * @param params
	 */
	@SuppressLint("HandlerLeak")
	public void downHeadIconZIP(final HplusActivity activity, String params) {
		Log.d("Weblog", "downHeadIconZIP come in ...");
		final String serverip = activity.getResources().getString(R.string.server_ip);
		final String serverport = activity.getResources().getString(R.string.server_port);
		final String appName = activity.getResources().getString(R.string.appName);
		
		final String urlpath = "http://" + serverip + ":" + serverport + "/rms/system/person!loadPersonIcons";
		
		
		String dictory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+ "Android/data" + File.separator + appName + File.separator
				+ "downloads" + File.separator + "img" + File.separator + "personIcons" + File.separator;
		File d1 = new File(dictory);
		if (!d1.exists()) {
			d1.mkdirs();
		}
		final String fileName = dictory + "pi" + ".zip";
		Log.d("Weblog", "fileName ..." + fileName);
		
		final Handler handlerZIP = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d("Weblog", "download over ...");
				
				activity.getTopWebView().loadUrl("javascript:RMS.decompressHeadZIP();");
			}
		};

		new Thread() {
			public void run() {
				try {
					URL u = new URL(urlpath);
					Log.d("Weblog", "url ..." + urlpath);
					HttpURLConnection connection = (HttpURLConnection) u.openConnection();
					connection.connect();

					InputStream input = connection.getInputStream();
					Log.d("Weblog", "getContentLength ..." + connection.getContentLength());
					File f = new File(fileName);
					if (!f.exists()) {
						f.createNewFile();
					}
					if (f.exists()) {
						Log.d("Weblog", "f.exists() ...");
					} else {
						Log.d("Weblog", "f.notexists() ...");
					}

					FileOutputStream out = new FileOutputStream(f);
					byte[] data = new byte[1024];
					while (true) {
						Log.d("Weblog", "come in while ...");
						int temp = input.read(data);
						if (temp == -1) {
							break;
						}
						out.write(data, 0, temp);
					}
					input.close();
					out.close();
					handlerZIP.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Weblog", "Exception ..." + e.toString());
				}
			}

		}.start();
	}

	/**
	 * 获取版本号
	 * 版本名称 major.minor.revision 转为 major + 两位minor + 两位revision
	 * @param activity
	 * @param params
	 * @return
	 */
	public String getVersion(HplusActivity activity, String params) {
		DmApp dmApp = new DmApp(activity);
		String s;
		String version = dmApp.getVersionAppName();
		String[] vs = version.split("\\.");

		Log.d("verlog", dmApp.getVersionAppName());
		if (vs.length > 2) {
			Log.d("verlog",
					"version=====" + vs[0] + new DecimalFormat("00").format(Long.valueOf(vs[1])) + new DecimalFormat("00").format(Long.valueOf(vs[2])));
			// 计算版本号，主版本号+次版本号+修订号
			s = vs[0] + new DecimalFormat("00").format(Long.valueOf(vs[1])) + new DecimalFormat("00").format(Long.valueOf(vs[2]));
		} else {
			System.out.println("==========获取版本名称出错");
			s = "999999";
		}
		return s;
	}
	
    @JavascriptInterface
    public String getAppVersionCode(HplusActivity activity, String params){   
        DmApp dmApp = new DmApp(activity);
        int versionCode = dmApp.getVersionAppCode(); 
        return versionCode + "";
    }
	
	
}
