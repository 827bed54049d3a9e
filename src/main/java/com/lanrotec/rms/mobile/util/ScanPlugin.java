/*
 * Handles barcode scanning through a separate scanner app. scan first checks with initZxing that
 * the scanner package is installed, and offers to install a bundled APK if it is not. When it is
 * installed, scan starts the scanner for a result on the UI thread; if no activity answers the
 * scan intent, it offers a download from the app's server or a market search. The host activity
 * must pass results to onActivityResult, which hands the scanned text to the page's
 * eminSuccessFunc.
 */
package com.lanrotec.rms.mobile.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanPlugin {
	/**
	 * Marks the scan request; onActivityResult ignores results that carry any other code.
	 */
	public static final int REQUEST_CODE = 80808;

	/**
	 * 打开扫描程序。
	 */
	public void scan(final HplusActivity activity, String json) {
		// When the package is missing, initZxing has already queued its install prompt and scan
		// does nothing more.
		if(initZxing(activity)){
			// The action string the scanner app responds to. No extras are set, so the scanner's
			// defaults apply.
			final Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			Runnable runnable = new Runnable() {
				public void run() {
					try {
						activity.startActivityForResult(intent, REQUEST_CODE);
					} catch (ActivityNotFoundException e) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
						dialog.setTitle("没找到可用的扫描软件");
						dialog.setMessage("请点击\"下载\"，联网下载并安装后再扫一扫。");
						dialog.setPositiveButton("下载", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int i) {
								dlg.dismiss();
								try {
									//打开下载程序
									Intent in = new Intent(Intent.ACTION_VIEW);
									DmDbHelper dbh = DmDbHelper.getInstance();
									// Server address and port come from the 'serverip' and
									// 'serverport' rows of the local Parameter table. A missing
									// row makes getJSONObject(0) throw a JSONException, which is
									// only printed, and no download starts.
									String serverip = new JSONArray(dbh.selectSql("select value from Parameter where id='serverip'")).getJSONObject(0).getString("value");
									String serverport = new JSONArray(dbh.selectSql("select value from Parameter where id='serverport'")).getJSONObject(0).getString("value");
									in.setData(Uri.parse("http://"+serverip+":"+serverport+"/meris/apks/BarcodeScanner4.1.apk"));
									activity.startActivity(in);
								} catch (ActivityNotFoundException e) {
									// Reached when no app can open the http download link; it
									// falls back to a market search for the scanner package.
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.google.zxing.client.android"));
									activity.startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
						dialog.setNegativeButton("算了", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int i) {dlg.dismiss();}
						});
						dialog.create();
						dialog.show();
					}
				}
			};
			// The request and any dialog are posted to the UI thread because dialogs must be built
			// and shown there.
			activity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * 判断是否安装了扫描程序（zxing）。有的话直接使用，没有的话提示安装内置的apk
	 * @return
	 */
	private boolean initZxing(final HplusActivity activity){
		try {
			// GET_UNINSTALLED_PACKAGES also matches a package that was removed but kept its data;
			// any match counts as installed.
			ApplicationInfo packageInfo = activity.getPackageManager().getApplicationInfo("com.google.zxing.client.android", PackageManager.GET_UNINSTALLED_PACKAGES);
			System.out.println("============"+packageInfo.className);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("============没有安装");
			Runnable runnable = new Runnable() {
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle("请安装扫描软件");
					dialog.setMessage("您还没安装指定的扫描软件,是否要安装。");
					dialog.setPositiveButton("安装", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int i) {
							dlg.dismiss();
							String apkname = Environment.getExternalStorageDirectory()+"/zxing.apk";
							try {
								final InputStream is = activity.getAssets().open("zxing.apk");
								final FileOutputStream fos = new FileOutputStream(apkname);
								byte[] buffer = new byte[1024];   
								int len = 0;
								// Copies in 1024-byte chunks until read returns -1 at the end of
								// the stream.
								while ((len = is.read(buffer)) != -1) {   
									fos.write(buffer, 0, len);   
								}
								fos.flush();
								is.close();
								fos.close();
								Intent intent = new Intent();
							    // NEW_TASK starts the installer in its own task.
							    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							    intent.setAction(android.content.Intent.ACTION_VIEW);
							    intent.setDataAndType(Uri.fromFile(new File(apkname)),"application/vnd.android.package-archive");
							    activity.startActivity(intent);
							} catch (IOException e){
								// Any IOException, whether from opening the asset or from writing
								// the file, shows this message about the SD card.
								Toast.makeText(activity, "请插入SD卡后再安装", Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialog.setNegativeButton("算了", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int i) {dlg.dismiss();}
					});
					dialog.create();
					dialog.show();
				}
			};
			activity.runOnUiThread(runnable);
			// Returns false right after queuing the prompt; the user's choice in the dialog does
			// not change this result.
			return false;
		}
	}
	
	public void onActivityResult(HplusActivity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode==REQUEST_CODE) {
			//扫描结果求出来了，在这调用h5扫描方法显示出来。
			String contents = data.getStringExtra("SCAN_RESULT");
			// JSONObject.quote turns the text into a quoted, escaped string, so quotes or
			// backslashes in the scan cannot break the injected JavaScript call.
			activity.getTopWebView().loadUrl("javascript:eminSuccessFunc("+JSONObject.quote(contents)+");");
        }
	}
}
