/*
 * Connects web-page requests to Android media. The pick, photo, video and audio methods read the
 * sender and recipient from JSON into static fields, set the message type, and start a system
 * activity. The host activity must then pass the result to onActivityResult, which turns the
 * returned content URI into a file path and calls sendFile. uploadFile skips the activity and
 * sends a given path directly. sendFile stores a message row in the local DialogResponse table and
 * hands an IMDto to a background FileUploadThread, while the four play methods share one routine
 * that fetches a URL into a local folder if it is absent and opens it with a viewer matched by
 * extension.
 */
package com.lanrotec.rms.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.lanrotec.rms.R;
import com.lanrotec.rms.im.mina.client.DialogTool;
import com.lanrotec.rms.im.mina.message.IMDto;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 媒体插件，包括图片的选择、拍摄、录像、录音；文件上传与播放；
 */
public class MediaPlugin {

	/**
	 * These four fields are static, so every instance shares them. A later onActivityResult sends
	 * with whatever the last selectPhoto, takePhoto, takeVideo, takeAudio or uploadFile call
	 * stored here, or with null if none has run.
	 */
	private static String fromId = null; //发送方id
	private static String targetType = null; //接收人群类型
	private static Long targetId = null; //接收人群id
	private static String msgtype = null; //文件类型：声音、图片、视频、文件
	
	/**
	 * Request codes passed to startActivityForResult. onActivityResult here does not compare them,
	 * so any successful result that carries a data URI is treated as a file to send.
	 */
	private final int CODE_PHOTO_SELECT = 0x1;//打开相册 
	private final int CODE_PHOTO_TAKE = 0x2;//拍照 
	private final int CODE_VIDEO_TAKE = 0x4;//录像 
	private final int CODE_AUDIO_TAKE = 0x6;//录音 

	/**
	 * 打开相册
	 * @param activity
	 * @param json {"targetType":1,"targetId":1,"fromId":1,"fpath":""}
	 */
	public void selectPhoto(HplusActivity activity, String json) {
		try {
			// getString and getLong throw when a key is missing; the catch below only prints the
			// trace, so no activity is started and the static fields may be only partly updated.
			JSONObject jo = new JSONObject(json);
			fromId = jo.getString("fromId");
			targetType = jo.getString("targetType");
			targetId = jo.getLong("targetId");
			msgtype = "IMG";
			// ACTION_PICK on the external images collection returns the chosen image's content URI
			// in the result data.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			activity.startActivityForResult(intent, CODE_PHOTO_SELECT);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 调用系统的拍照程序
	 * @param activity
	 * @param json {"targetType":1,"targetId":1,"fromId":1,"fpath":""}
	 */
	public void takePhoto(HplusActivity activity, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			fromId = jo.getString("fromId");
			targetType = jo.getString("targetType");
			targetId = jo.getLong("targetId");
			msgtype = "IMG";
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			activity.startActivityForResult(intent, CODE_PHOTO_TAKE);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 调用系统的录像程序
	 * @param activity
	 * @param json {"targetType":1,"targetId":1,"fromId":1,"fpath":""}
	 */
	public void takeVideo(HplusActivity activity, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			fromId = jo.getString("fromId");
			targetType = jo.getString("targetType");
			targetId = jo.getLong("targetId");
			msgtype = "VIDEO";
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			activity.startActivityForResult(intent, CODE_VIDEO_TAKE);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 调用系统的录音程序
	 * @param activity
	 * @param json {"targetType":1,"targetId":1,"fromId":1,"fpath":""}
	 */
	public void takeAudio(HplusActivity activity, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			fromId = jo.getString("fromId");
			targetType = jo.getString("targetType");
			targetId = jo.getLong("targetId");
			msgtype = "AUDIO";
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			activity.startActivityForResult(intent, CODE_AUDIO_TAKE);
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 上传文件
	 * @param activity
	 * @param json {"targetType":"2","targetId":"1","fromId":"1","fpath":""}
	 */
	public void uploadFile(HplusActivity activity, String json) {
		try {
			JSONObject jo = new JSONObject(json);
			fromId = jo.getString("fromId");
			targetType = jo.getString("targetType");
			targetId = jo.getLong("targetId");
			msgtype = "FILE";
			// fpath is used as a local file path and sent at once, without going through
			// onActivityResult.
			sendFile(activity, jo.getString("fpath"));
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * 播放图片，参数是下载地址
	 * 
	 * @param json:原始图片的URL
	 */
	public void playImage(HplusActivity activity, String json) {
		play(activity, json);
	}

	/**
	 * 播放视频，参数是下载地址
	 * 
	 * @param json:视频文件的URL
	 */
	public void playVideo(HplusActivity activity, String json) {
		play(activity, json);
	}

	/**
	 * 播放音频，参数是下载地址
	 * 
	 * @param json:音频文件的URL
	 */
	public void playAudio(HplusActivity activity, String json) {
		play(activity, json);
	}

	/**
	 * 播放文件，参数是下载地址
	 * 
	 * @param json:文档文件的URL
	 */
	public void playFile(HplusActivity activity, String json) {
		play(activity, json);
	}
	
	/**
	 * 播放指定地址的文件。 先下载、再播放各文件类型。
	 * @param context
	 * @param url
	 */
	private void play(Context context, final String url) {
		// The cache folder is the external storage root plus Android/data/<package>/dialog/.
		String fdir = Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/dialog/";
		// 根据URL截取文件名称
		String fname = url.substring(url.lastIndexOf("/") + 1);
		File f = new File(fdir + fname);
		if (!f.exists()) { // 如果本地没有，先下载，再播放。
			new HttpPlugin().downloadFile(url, "dialog/" + fname);
			f = new File(fdir + fname);
		}
		
		// 取得文件的扩展名，然后获取对应的mime类型,不支持的扩展名使用"*/*"
		String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fname.substring(fname.lastIndexOf(".")+1).toLowerCase(Locale.getDefault()));
		if (mimetype == null) {
			mimetype = "*/*";
		}
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setDataAndType(Uri.fromFile(f), mimetype);
		context.startActivity(it);
	}

	public void onActivityResult(final HplusActivity activity, int requestCode, int resultCode, Intent data) {
		// A cancelled picker or capture, or one that returns no data URI, goes to the else branch;
		// nothing is sent and the page is not refreshed.
		if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			Uri uri = data.getData();
			// The DATA column holds the file-system path behind a media content URI. The same
			// column is read for image, video and audio results.
			String[] filePathColumn = { MediaStore.Images.Media.DATA }; //文件路径数据列
			Cursor cursor = activity.getContentResolver().query(uri, filePathColumn, null, null, null);
			// A null cursor returns early, so nothing is sent and loadDialog is not called.
			if (cursor == null) {
				return;
			}
			try {
				//光标移动至开头 获取文件路径
				if (!cursor.moveToFirst()) {
					return;
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				// sendFile runs before the cursor closes and uses the static ids set when the
				// capture was started.
				sendFile(activity, filePath);
			} finally {
				cursor.close();
			}
			// After sending, the top web view is asked to call the page's loadDialog function, if
			// the page defines one. The call is posted to the UI thread because loadUrl must run
			// there.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.getTopWebView().loadUrl("javascript:if(typeof loadDialog=='function')loadDialog();");
					}
				});
			}
		} else {
			System.out.println("=========取消操作");
		}
	}

	/**
	 * 将消息入库，并启动上传线程发送文件。
	 * @param context
	 * @param path:文件路径
	 */
	private void sendFile(Context context, String path) {
		File f = new File(path);
		if (f.length() > Integer.MIN_VALUE) {
			// One timestamp serves as the local id, time and seq in the stored JSON row and as seq
			// in the IMDto, so the stored row and the sent message carry the same value.
			Long seq = System.currentTimeMillis();
			IMDto imdto = new IMDto();
			imdto.setTargetType(targetType);
			imdto.setTargetId(targetId);
			imdto.setMsgType(msgtype);
			imdto.setSeq(seq.toString());
			imdto.setFileName(f.getName());
			// content holds the local path, not the file's bytes.
			imdto.setContent(path);
			//将数据库消息入库。
			try {
				JSONObject jo = new JSONObject();
				jo.put("id", seq);
				jo.put("fromId", fromId);
				jo.put("targetType", targetType);
				jo.put("targetId", targetId);
				jo.put("msgtype", msgtype);
				jo.put("content", path);
				jo.put("mediaName", f.getName());
				jo.put("time", seq);
				jo.put("seq", seq);
				JSONArray ja = new JSONArray();
				ja.put(jo);
				// The row is wrapped in a one-element array because insertJsonArray takes a
				// JSONArray of rows.
				DmDbHelper.getInstance().insertJsonArray("DialogResponse", ja);
			}catch(Exception e){
				e.printStackTrace();
			}
			// The send runs on its own thread so the caller, which is the UI thread when coming
			// from onActivityResult, does not wait for DialogTool.send.
			new FileUploadThread(context, f.getAbsolutePath(), imdto).start();
		} else {
			Toast.makeText(context, "文件超大了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 多线程上传文件
	 */
	class FileUploadThread extends Thread {
		private Context context = null;
		private String filePath = null;
		private IMDto imdto = null;

		FileUploadThread(Context context, String filePath, IMDto imdto) {
			this.context = context;
			this.filePath = filePath;
			this.imdto = imdto;
		}

		@Override
		public void run() {
			//消息接收服务器IP
			String serverIp = context.getString(R.string.msgserver_ip);
			//消息接收服务器端口
			Integer serverPort = Integer.valueOf(context.getString(R.string.msgserverres_port));
			String code = context.getString(R.string.app_code);
			String host = context.getString(R.string.server_ip);
			DialogTool.send(context, imdto);
			super.run();
		}
	}
}
