/*
 * Bridges page scripts to OkHttp: a page call arrives as a JSONArray whose first object carries
 * url, timeout, data, success and error callback names, an async flag and backIndex, and the
 * result goes back as a javascript: string that calls the named page function on the activity's UI
 * thread. One static cookie string is shared by every request: each request sends it as a Cookie
 * header, and a non-empty Set-Cookie header on a handled response replaces it. The
 * String-returning getRequest and postRequest block the calling thread, and when the body is
 * noLoginInfo they run autoLogin once and repeat the request. Downloads are written under the
 * app's folder in external storage, and uploads post one file as multipart form data.
 */
package com.lanrotec.rms.mobile.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPlugin extends StandardFeature {
	/**
	 * Connect timeout in milliseconds for the blocking String variants only; the page-facing
	 * variants take theirs from the JSON timeout field.
	 */
	public static final int TIMEOUT = 10000;
	public static final String REQUEST = "request";
	public static final String DOWNLOAD = "download";
	public static final String UPLOAD = "upload";
	/**
	 * Body text the server sends when there is no login session; checkResult treats it as a login
	 * failure, and page callbacks receive it as a quoted string.
	 */
	public static final String NO_LOGIN_INFO = "noLoginInfo";
	/**
	 * Static, so a session cookie picked up by any instance is sent by all of them.
	 */
	public static String cookie = "";
	private Callback callback;
	/**
	 * Set before autoLogin and cleared after it, so neither the retried request nor the
	 * postRequest that autoLogin makes can start a second login.
	 */
	private boolean relogging = false;// 自动登录后只重试一次
	/**
	 * Taken once at construction; every page callback is posted to this activity's UI thread.
	 */
	public HplusActivity activity = DmApplication.getInstance().getHplusActivity();

	@JavascriptInterface
	public void sendHttp(IWebview iWebview, JSONArray array) {
		try {
			LogUtil.i("requestUrl====" + array.getJSONObject(0).getString("url"));
			// Any type other than GET, in any letter case, goes to postRequest; a missing url or
			// type key throws, and since the exception is only printed, no request is sent.
			if (array != null && array.length() > 0
					&& "GET".equalsIgnoreCase(array.getJSONObject(0).getString("type"))) {
				getRequest(iWebview, array);
			} else {
				postRequest(iWebview, array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocking GET: execute() holds the calling thread until the reply arrives; the result is the
	 * body, or a fixed marker string on a non-2xx reply or an I/O error.
	 */
	public String getRequest(String url, String params) {
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
		okBuilder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
		OkHttpClient okHttpClient = okBuilder.build();
		Request.Builder reqBuilder = new Request.Builder();
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			reqBuilder.addHeader("Cookie", cookie);
		}
		if (!TextUtils.isEmpty(params)) {
			// params is appended unchanged after '?', so the caller must encode it; "a=1&b=2"
			// becomes url?a=1&b=2.
			reqBuilder.url(url + "?" + params);
		} else {
			reqBuilder.url(url);
		}
		Request request = reqBuilder.build();
		Response response;
		String result;
		try {
			response = okHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				result = response.body().string();
				if (checkResult(result)) {
					String serverCookie = response.headers().get("Set-Cookie");
					if (!TextUtils.isEmpty(serverCookie)) {
						cookie = serverCookie;
					}
				} else if (!relogging) {
					relogging = true;
					boolean success = autoLogin();
					if (success) {
						// 尝试重新获取
						result = getRequest(url, params);
					}
					relogging = false;
				}
			} else {
				// The body was not read on this path, so the response is closed here to release
				// the connection.
				result = "get request failed";
				response.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "get request IOException";
		}
		return result;
	}

	public String postRequest(String url, String data) {
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
		okBuilder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS);
		OkHttpClient okHttpClient = okBuilder.build();
		Request.Builder reqBuilder = new Request.Builder();
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			reqBuilder.addHeader("Cookie", cookie);
		}
		reqBuilder.url(url);
		// Without data no body is attached and OkHttp sends the request as a GET; otherwise the
		// form has a single field named data.
		if (!TextUtils.isEmpty(data)) {
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("data", data);
			FormBody body = formBuilder.build();
			reqBuilder.post(body);
		}
		Request request = reqBuilder.build();
		Response response;
		String result;
		try {
			response = okHttpClient.newCall(request).execute();
			if (response.isSuccessful()) {
				result = response.body().string();
				if (checkResult(result)) {
					String serverCookie = response.headers().get("Set-Cookie");
					if (!TextUtils.isEmpty(serverCookie)) {
						cookie = serverCookie;
					}
				} else if (!relogging) {
					relogging = true;
					boolean success = autoLogin();
					if (success) {
						// 尝试重新获取
						result = postRequest(url, data);
					}
					relogging = false;
				}
			} else {
				result = "post request failed";
				response.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			result = "post request IOException";
		}
		return result;
	}

	/**
	 * 功能：发送GET请求，同步或异步回调页面
	 */
	public void getRequest(final IWebview iWebview, JSONArray array) {
		LogUtil.i("getRequest thread name ==== " + Thread.currentThread().getName());
		String url = "";
		final String finalSuccess;
		final String finalError;
		int timeout = 30000;
		String data = "";
		String success = "";
		String error = "";
		boolean async = true;
		int backIndex = 0;
		try {
			JSONObject jo = array.getJSONObject(0);
			url = jo.getString("url");
			// Keys are read in order, and the first missing one throws and leaves it and every
			// later field at its default; a missing timeout, for example, leaves data, success and
			// error empty, async true and backIndex 0.
			timeout = jo.getInt("timeout");
			data = jo.getString("data");
			success = jo.getString("success");
			error = jo.getString("error");
			async = jo.getBoolean("async");
			backIndex = jo.getInt("backIndex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
		okBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
		final OkHttpClient okHttpClient = okBuilder.build();
		Request.Builder requestBuilder = new Request.Builder();
		if (!TextUtils.isEmpty(data)) {
			// data is added unencoded as the single query parameter named data.
			requestBuilder.url(url + "?data=" + data);
		} else {
			requestBuilder.url(url);
		}
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			requestBuilder.addHeader("Cookie", cookie);
		}
		final Request request = requestBuilder.build();
		// Sync mode runs execute() on a new thread and calls success with the body and backIndex;
		// async mode instead passes the HTTP status code as the second argument.
		if (!async) {
			finalSuccess = success;
			finalError = error;
			// Copied to final locals so the anonymous thread can capture them.
			final int finalBackIndex = backIndex;
			new Thread() {
				public void run() {
					Response response;
					try {
						response = okHttpClient.newCall(request).execute();
						if (response.isSuccessful()) {
							LogUtil.i("get sync isSuccess");
							syncResponseSuccess(iWebview, finalSuccess, response, finalBackIndex);
						} else {
							LogUtil.i("get sync isFailed");
							syncResponseFailed(iWebview, finalError);
							response.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						syncResponseFailed(iWebview, finalError);
					}
				};
			}.start();
		} else {
			// The enqueued callback calls success for every HTTP status, passing the code, and
			// calls error only when the call itself fails.
			okHttpClient.newCall(request)
					.enqueue(new ResponseCallBack(iWebview, success, error, "get===" + url, REQUEST));
		}

	}

	/**
	 * 功能：发送POST请求，同步或异步回调页面
	 */
	public void postRequest(final IWebview iWebview, JSONArray array) throws JSONException {
		String url = "";
		final String finalSuccess;
		final String finalError;
		int timeout = 30000;
		String data = "";
		String success = "";
		String error = "";
		boolean async = true;
		int backIndex = 0;
		try {
			JSONObject jo = array.getJSONObject(0);
			url = jo.getString("url");
			timeout = jo.getInt("timeout");
			data = jo.getString("data");
			success = jo.getString("success");
			error = jo.getString("error");
			async = jo.getBoolean("async");
			backIndex = jo.getInt("backIndex");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
		okBuilder.connectTimeout(timeout, TimeUnit.MILLISECONDS);
		final OkHttpClient okHttpClient = okBuilder.build();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		LogUtil.i("request.url===" + url);
		// Without data no body is set, so the request goes out as a GET to the same url.
		if (!TextUtils.isEmpty(data)) {
			FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("data", data);
			FormBody body = formBuilder.build();
			requestBuilder.post(body);
		}
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			requestBuilder.addHeader("Cookie", cookie);
		}
		final Request request = requestBuilder.build();
		if (!async) {
			finalSuccess = success;
			finalError = error;
			final int finalBackIndex = backIndex;
			new Thread() {
				public void run() {
					Response response;
					try {
						response = okHttpClient.newCall(request).execute();
						if (response.isSuccessful()) {
							LogUtil.i("post sync isSuccess");
							syncResponseSuccess(iWebview, finalSuccess, response, finalBackIndex);
						} else {
							LogUtil.i("post sync isFailed");
							syncResponseFailed(iWebview, finalError);
							response.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
						syncResponseFailed(iWebview, finalError);
					}
				};
			}.start();
		} else {
			okHttpClient.newCall(request)
					.enqueue(new ResponseCallBack(iWebview, success, error, "post===" + url, REQUEST));
		}
	}

	/**
	 * 功能：下载文件
	 */
	@JavascriptInterface
	public void downloadFile(IWebview iWebview, JSONArray array) throws JSONException {
		// 下载文件的url
		String url = array.getString(0);
		// 指定文件下载后要存放的位置
		String fileName = array.getString(1);
		// array[0] is the URL and array[1] the path relative to the app's external-storage folder;
		// the client uses OkHttp's default timeouts, not TIMEOUT.
		OkHttpClient okHttpClient = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			builder.addHeader("Cookie", cookie);
		}
		LogUtil.i("downloadurl====" + url);
		Request request = builder.build();
		// The file is written on OkHttp's callback thread; this callback holds no webview, so the
		// page is never told of success or failure.
		okHttpClient.newCall(request).enqueue(new ResponseCallBack(fileName, DOWNLOAD));
	}

	/**
	 * 功能：下载文件
	 */
	public void downloadFile(String url, String fileName) {
		OkHttpClient okHttpClient = new OkHttpClient();
		Request.Builder builder = new Request.Builder();
		builder.url(url);
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			builder.addHeader("Cookie", cookie);
		}
		LogUtil.i("downloadurl====" + url);
		Request request = builder.build();
		// Same flow as the page-facing downloadFile, with URL and relative path passed directly.
		okHttpClient.newCall(request).enqueue(new ResponseCallBack(fileName, DOWNLOAD));
	}

	/**
	 * 功能：上传文件到服务器
	 */
	public void uploadFile(String url, String fileName) {
		OkHttpClient okHttpClient = new OkHttpClient();
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.url(url);
		// 如果cookie不为空，加入cookie
		if (!TextUtils.isEmpty(cookie)) {
			LogUtil.i("加入cookie");
			requestBuilder.addHeader("Cookie", cookie);
		}
		LogUtil.i("downloadurl====" + url);
		File file = new File(fileName);
		// The part name is the file's own name, with no filename attribute; the file is read from
		// disk when the request body is written.
		RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
		bodyBuilder.setType(MultipartBody.FORM);
		bodyBuilder.addPart(
				Headers.of("Content-Disposition", "form-data; name=\"" + file.getName() + "\""), fileBody);
		requestBuilder.post(bodyBuilder.build());
		Request request = requestBuilder.build();
		// UPLOAD mode only logs and closes the response, so the caller learns nothing of the
		// outcome.
		okHttpClient.newCall(request).enqueue(new ResponseCallBack(fileName, UPLOAD));
	}

	/**
	 * 功能：回调部分，用于接收服务器的数据
	 */
	class ResponseCallBack implements Callback {
		/**
		 * Page-request instances fill the first five fields; file instances leave iWebview null,
		 * which onFailure uses to skip page notification.
		 */
		private IWebview iWebview;
		private String successMethod;
		private String errorMethod;
		private String url;
		private String type;
		private String fileName;

		public ResponseCallBack(IWebview iWebview, String successMethod, String errorMethod, String url, String type) {
			this.iWebview = iWebview;
			this.successMethod = successMethod;
			this.errorMethod = errorMethod;
			this.url = url;
			this.type = type;
		}

		public ResponseCallBack(String fileName, String type) {
			this.fileName = fileName;
			this.type = type;
		}

		@Override
		public void onFailure(Call call, IOException e) {
			// The message goes between single quotes in the script as raw text.
			final String message = e.getMessage();
			if (iWebview == null) {// 下载、上传没有页面回调
				return;
			}
			activity.runOnUiThread(new Runnable() {
				public void run() {
					String script = "javascript:if(typeof " + errorMethod + "=='function'){" + errorMethod + "('"
							+ message + "');}";
					iWebview.executeScript(script);
				}
			});
		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			switch (type) {
			case REQUEST:
				// The body is read here on OkHttp's thread, before switching to the UI thread.
				final String result = response.body().string();
				final int code = response.code();
				String serverCookie = response.headers().get("Set-Cookie");
				if (!TextUtils.isEmpty(serverCookie)) {
					cookie = serverCookie;
				}
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// A body starting with "e:" and longer than two characters, or equal to
						// noLoginInfo, is passed as a quoted string; any other body is inserted
						// raw as a JS expression. Body e:-1 with status 200 gives
						// success("e:-1",200), while {"a":1} gives success({"a":1},200).
						String charX = "";
						if ((result != null && result.length() > 2 && result.substring(0, 2).equalsIgnoreCase("e:"))
								|| NO_LOGIN_INFO.equalsIgnoreCase(result)) {
							charX = "'";
						}
						String script = "javascript:if(typeof " + successMethod + "=='function'){" + successMethod
								+ "(" + (charX.isEmpty() ? result : JSONObject.quote(result)) + "," + code + ");}";
						iWebview.executeScript(script);
					}
				});
				break;
			case DOWNLOAD:
				// A non-2xx reply is closed and nothing is written to disk.
				if (!response.isSuccessful()) {
					response.close();
					break;
				}
				InputStream is = response.body().byteStream();
				// 得到文件路径
				String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
						+ "Android/data" + File.separator + DmApplication.getInstance().getPackageName()
						+ File.separator + this.fileName;
				// Keeps everything up to and including the last separator, so the parent folders
				// can be created before the file is opened.
				String fileDirName = fileName.substring(0, fileName.lastIndexOf(File.separator) + 1);
				LogUtil.i("fileName===" + fileName);
				LogUtil.i("filePath===" + fileDirName);
				File fileDir = new File(fileDirName);
				if (!fileDir.exists()) {
					fileDir.mkdirs();
				}
				File file = new File(fileName);
				// 下载到本地
				int len;
				// Copies in 1 KB chunks; total is only used for the progress log.
				byte[] buf = new byte[1024];
				FileOutputStream os = new FileOutputStream(file);
				long total = 0;
				while ((len = is.read(buf)) != -1) {
					total += len;
					Log.i("DownloadLog", "read total==" + total);
					os.write(buf, 0, len);
				}
				os.flush();
				is.close();
				os.close();
				break;
			case UPLOAD:
				// Logged as success whatever the status code; closing releases the connection.
				LogUtil.i("上传成功!  fileName==" + this.fileName);
				response.close();
				break;
			default:
				break;
			}

		}
	}

	// ----------------------回调-----------------------
	// 后台同步返回错误回调函数
	private void syncResponseFailed(final IWebview iWebview, final String error) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The error function receives a fixed message rather than the HTTP status or the
				// exception text.
				String script = "javascript:if(typeof " + error + "=='function'){" + error + "('请求失败');}";
				iWebview.executeScript(script);
			}
		});
	}

	// 后台同步返回正确回调函数
	private void syncResponseSuccess(final IWebview iWebview, final String success, final Response response,
			final int backIndex) throws IOException {
		// The body is read on the worker thread, since reading from the network is blocking and
		// must happen before posting to the UI thread.
		final String result = response.body().string();
		String serverCookie = response.headers().get("Set-Cookie");
		if (!TextUtils.isEmpty(serverCookie)) {
			cookie = serverCookie;
		}
		LogUtil.i("activity====" + activity);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				String charX = "";
				if ((result != null && result.length() > 2 && result.substring(0, 2).equalsIgnoreCase("e:"))
						|| NO_LOGIN_INFO.equalsIgnoreCase(result)) {
					charX = "'";
				}
				// Uses the same quoting rule as the async callback, but the second argument is the
				// caller's backIndex, not the status code.
				String script = "javascript:console.log(typeof " + success + ");if(typeof " + success
						+ "=='function'){console.log('ererererererer');" + success + "(" + (charX.isEmpty() ? result : JSONObject.quote(result)) + ","
						+ backIndex + ");}";
				LogUtil.i("script===" + script);
				iWebview.executeScript(script);
			}
		});
	}

	private static boolean checkResult(String result) {
		return !NO_LOGIN_INFO.equalsIgnoreCase(result);
	}

	/**
	 * Reads the first stored User row (imsi, imei, password, cellnumber) from the local database
	 * and posts it as JSON through the blocking postRequest, so it runs on the caller's thread. It
	 * fails when no row exists, when the reply starts with "e:" or "el:", or on a JSON error; any
	 * other reply counts as success.
	 */
	public boolean autoLogin() {
		boolean success = true;
		DmDbHelper dbh = DmDbHelper.getInstance();
		try {
			JSONArray us = new JSONArray(dbh.selectSql("SELECT imsi,imei,password,cellnumber FROM User"));
			if (us.length() > 0) {
				String url = "http://" + activity.getString(R.string.server_ip) + ":"
						+ activity.getString(R.string.server_port) + "/meris/person!mobileAutoLogin";
				String data = us.getJSONObject(0).toString();
				String rtn = postRequest(url, data);
				if (rtn.startsWith("e:") || rtn.startsWith("el:")) {
					success = false;
					// A reply starting with "e:-1" deletes the stored user rows, so later calls
					// find none and fail without contacting the server.
					if (rtn.startsWith("e:-1")) {
						dbh.executeSqls(new String[] { "DELETE FROM User" });
					}
				}
			} else {
				success = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
