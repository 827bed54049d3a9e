/*
 * Gives WebView JavaScript a set of HTTP helpers: fetch a response as text, save a response to a
 * file, and upload local files as multipart POSTs. All requests go through getStream. It checks
 * the network, builds the connection and attaches session cookies kept in the static cons map,
 * keyed per protocol, host, port and application segment. It arms a 30-second disconnect watchdog
 * and learns JSESSIONID and loginInfo from Set-Cookie headers. getString sits on top: it rewrites
 * the URL's application segment and unwraps a status/desc/result envelope. It logs in again once
 * on a session-expired body and turns failures into "el:" strings. The instance fields
 * responseCode, serverFlag, isToast and loadTime are set as side effects of these calls.
 */
package com.lanrotec.rms.mobile.plt;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.lanrotec.rms.R;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.LoginPlugin;
import com.lanrotec.rms.mobile.util.AppLog;
import com.lanrotec.rms.mobile.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmHttpRequest {
	public static final String JSESSIONID = "JSESSIONID";
	public static final String LOGIN_INFO = "loginInfo";
	/**
	 * Milliseconds, applied only through setConnectTimeout, so it limits connecting and not
	 * reading.
	 */
	public static final Integer CONNECT_TIMEOUT = 10000;// 10秒
	public static final String CHARSET_NAME = "UTF-8";
	public static final String REQUEST_METHOD_GET = "GET";
	public static final String REQUEST_METHOD_POST = "POST";
	public static final String EXC_FILE_NOT_EXIST = "此文件不存在:";
	public static final String REQUEST_ERROR = "未能连接服务器，请确保手机网络正常";
	/**
	 * The body the server sends when the session has expired; getString compares the trimmed
	 * response to it to start a re-login.
	 */
	public static final String REQUEST_TIMEOUT = "noLoginInfo";
	public static final String HOST_ERROR = "服务器错误，我们正在排查，请稍候再试";
	public static final String NO_SUCH_REQUEST_METHOD_ERROR = "noSuchRequestMethodError";
	/**
	 * Must be the same string in the multipart Content-type header and in the body delimiters that
	 * getStream writes.
	 */
	public static final String FILE_BOUNDARY = "--------------123456789";
	/**
	 * Prefix that marks POST data as a local file path to upload rather than a form body;
	 * getStream strips it off.
	 */
	public static final String UPLOAD_FILE = "uploadFile:";
	public static Map<String, Connection> cons = new HashMap<String, Connection>();// 存放url与session关系
	/**
	 * Static and taken from the first loginInfo cookie seen. It is sent only for keys that already
	 * have an entry in cons.
	 */
	public static String logininfo = null;
	/**
	 * Zero-length array used only as a monitor around mkdirs in loadFile; it is per instance, so
	 * it orders only calls on the same object.
	 */
	private byte[] lock = new byte[0];
	public boolean serverFlag = false;
	/**
	 * Keeps 555 until a non-200 response is seen, and is not reset by later successes.
	 */
	public int responseCode = 555;
	/**
	 * Set to false in getStream when connect() throws; nothing in this class sets it back to true.
	 */
	public boolean isToast = true;
	/**
	 * Epoch milliseconds from the last response's Date header, or the device clock when that
	 * header cannot be parsed.
	 */
	private Long loadTime = 0l;
	private Context context = null;

	public DmHttpRequest(Context ctx) {
		context = ctx;
	}

	@JavascriptInterface 
	public String getLoadTime() {
		// Returned as a decimal string, "0" before any request has completed.
		return loadTime + "";
	}
	@JavascriptInterface
	public void clearSessionId(String urlname) {
		// The argument must match a cons key exactly. A null session id makes the next successful
		// getStream read JSESSIONID from Set-Cookie again.
		if (cons.containsKey(urlname))
			cons.get(urlname).setSessionId(null);
	}

	/**
	 * 默认使用/sdcard/documents/fileName路径保存文件
	 * 
	 * @param urlPath
	 *            URL路径
	 * @param fileName
	 *            保存文件名
	 */
	@JavascriptInterface 
	public void loadFile(String requestMethod, String urlPath, String data,
			String fileName) {
		loadFile(requestMethod, urlPath, data, Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/documents/", fileName);
	}

	/**
	 * GET方式请求，文件保存到指定目录
	 * 
	 * @param urlPath
	 *            URL路径
	 * @param fileN
	 *            保存文件名
	 */
	@JavascriptInterface 
	public void downFile(String urlPath, String data, String newFilePath,
			String fileN) {
		loadFile("GET", urlPath, data, newFilePath, fileN);
	}

	/**
	 * 读取流信息，并下载到本地指定目录中
	 * 
	 * @param reuqestMethod
	 *            请求方式：GET或POST
	 * @param urlPath
	 *            URL路径
	 * @param data
	 *            请求数据
	 * @param filePath
	 *            文件路径
	 * @param fileName
	 *            文件名
	 */
	@JavascriptInterface 
	public void loadFile(String reuqestMethod, String urlPath, String data,
			String filePath, String fileName) {
		InputStream in = null;
		FileOutputStream out = null;
		try {
			// Adds a trailing slash, so "/sdcard/x" becomes "/sdcard/x/" before the file name is
			// appended.
			if (filePath.lastIndexOf("/") != filePath.length() - 1) {
				filePath = filePath + "/";
			}
			// getStream adds its own "?" or "&" for GET data, so a leading "?" is dropped here.
			if (data.startsWith("?")) {
				data = data.substring(1);
			}
			in = loadStream(reuqestMethod, urlPath, data, null);
			File dir = new File(filePath);
			synchronized (lock) {
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
			File f = new File(filePath + fileName.trim());
			if (!f.exists()) {
				f.createNewFile();
			}

			// FileOutputStream truncates an existing file, so a file with the same name is
			// overwritten.
			out = new FileOutputStream(f);
			byte[] buf = new byte[1024];
			int numread;
			while ((numread = in.read(buf)) != -1) {
				out.write(buf, 0, numread);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception exx) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception exx) {
				}
			}
		}
	}

	@JavascriptInterface 
	public String loadString(String reuqestMethod, String urlPath, String data) {
		// For this endpoint the whole payload becomes one form field: "a=1" is sent as
		// "data=a%3D1".
		if (urlPath.contains("/meris/interfaces/interface!mobileExec")) {
			try {
				data = "data=" + URLEncoder.encode(data, "UTF-8");

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return getString(reuqestMethod, urlPath, data, CONNECT_TIMEOUT);
	}

	@JavascriptInterface 
	public String openLongCon(String reuqestMethod, String urlPath, String data) {
		// No connect timeout; the request is bounded only by the 30-second watchdog, which is
		// skipped for loadPersonIcon URLs.
		return getString(reuqestMethod, urlPath, data, null);
	}

	// 上传多个文件，fileUrls以"|"分隔
	@JavascriptInterface
	public String uploadFiles(String url, String fileUrls) {
		return uploadFilesTimeout(url, fileUrls, CONNECT_TIMEOUT);
	}

	@JavascriptInterface
	public String uploadFilesTimeout(String url, String fileUrls, Integer timeOut) {
		// Collects each file's JSON response into JSON array text.
		String rtn = "[";
		String[] fs = fileUrls.split("\\|");

		for (String f : fs) {
			// A path ending in "#" requests dirType=1; the endsWith check keeps the parameter from
			// being appended twice.
			if (f.endsWith("#") && !url.endsWith("dirType=1")) {
				url = url + "&dirType=1";
			}
			// Each file is a separate POST whose data is "uploadFile:" plus the path.
			String result = getString("POST", url, UPLOAD_FILE + f, timeOut);
			LogUtil.i("jdoe","result="+ result);
			JSONObject obj = null;
			boolean isSuccess = false;
			try {
				// A response that is not JSON or lacks success=true makes the whole call return
				// "uploadfailed" at once; files sent earlier stay uploaded.
				obj = new JSONObject(result);
				isSuccess = obj.getBoolean("success");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (obj != null && isSuccess) {
				rtn = rtn + result;
				rtn = rtn + ",";
			} else {

				rtn = "uploadfailed";
				return rtn;
			}
		}
		// 多了一个逗号，去除如下：
		rtn = rtn.substring(0, rtn.length() - 1);

		if (rtn.length() > 1) {
			rtn.substring(0, rtn.length() - 1);
		}

		rtn = rtn + "]";
		LogUtil.i("rtn="+rtn);
		return rtn;
	}

	/**
	 * 读取网络文件流
	 * 
	 * @param reuqestMethod
	 *            请求方式：GET或POST
	 * @param urlPath
	 *            URL路径
	 * @param data
	 *            请求数据
	 * @param timeout
	 *            请求超时时间,单位毫秒
	 * @throws Exception
	 */
	@JavascriptInterface
	public InputStream loadStream(String reuqestMethod, String urlPath,
			String data, Integer timeout) throws Exception {
		return getStream(reuqestMethod, urlPath, data, timeout);
	}

	/**
	 * 读取返回字符串信息
	 * 
	 * @param reuqestMethod
	 *            请求方式：GET或POST
	 * @param urlPath
	 *            URL路径
	 * @param data
	 *            请求数据
	 * @param timeout
	 *            请求超时时间
	 */
	@JavascriptInterface 
	private String getString(String reuqestMethod, String ourlPath, String data,
			Integer timeout) {
		String urlPath = ourlPath;
		InputStream in = null;
		// 将URL中的应用名替换为资源中appcode_应用名对应的值
		try {
			String sapp = urlPath.split("/")[3];
			DmApplication ea = (DmApplication) context.getApplicationContext();
			Field field = R.string.class
					.getDeclaredField("appcode_" + sapp);
			int strId = field.getInt(null);
			String appCode = ea.getString(strId);
			urlPath = urlPath.replaceFirst("/" + sapp + "/", "/" + appCode + "/");
		} catch (Exception e) {
		}
		StringBuffer result = new StringBuffer();
		try {

			in = getStream(reuqestMethod, urlPath, data, timeout);
			BufferedReader breader = new BufferedReader(new InputStreamReader(
					in, CHARSET_NAME));
			String line = null;
			while ((line = breader.readLine()) != null) {
				// readLine drops line terminators, so a "\n" is put back after each line and the
				// last one is removed below; CRLF bodies come out with LF only.
				line = line + "\n";
				result.append(line);
			}
			if (result.length() > 0) {
				result.deleteCharAt(result.length() - 1);
			}
			breader.close();
			if (in != null) {
				in.close();
			}

			try {
				// Envelope handling: status -1 returns "el:" plus desc, and any other status
				// replaces the body with the "result" field. A body without both keys, or one that
				// is not JSON, passes through unchanged.
				JSONObject rtno = new JSONObject(result.toString().trim());
				if (rtno.has("status") && rtno.has("desc")) {
					int rs = rtno.getInt("status");
					if (rs == -1) {
						String rtn = "el:" + rtno.getString("desc");
						return rtn;
					} else {
						result.setLength(0);
						result.append(rtno.getString("result"));
					}
				}
			} catch (Exception e) {
			}
			// Session expired: LoginPlugin.login is called with the host and port of the rewritten
			// URL. An "e:" or "el:" reply is returned as is; otherwise the request is sent once
			// more. That second body is neither unwrapped nor checked for expiry again.
			if (REQUEST_TIMEOUT.equals(result.toString().trim())) {
				LogUtil.i("sessiontimeout==============");
				result = new StringBuffer();
				URL uu = new URL(urlPath);
				String app = LoginPlugin.login(context, uu.getHost(), uu.getPort());
				if (app.startsWith("e:") || app.startsWith("el:")) {
					return app;
				} else {
					in = getStream(reuqestMethod, urlPath, data, timeout);
					BufferedReader breader2 = new BufferedReader(
							new InputStreamReader(in, CHARSET_NAME));
					String line2 = null;
					while ((line2 = breader2.readLine()) != null) {
						line2 = line2 + "\n";
						result.append(line2);
					}
					if (result.length() > 0) {
						result.deleteCharAt(result.length() - 1);
					}
					breader2.close();
					if (in != null) {
						in.close();
					}
				}
			}

			System.out.println("url===" + urlPath + " 连接返回======"
					+ result.toString());
		} catch (UnknownHostException ex) {
			if (isToast)
				toastMsg("未能连接服务器，请确保手机网络正常(C12)");
			ex.printStackTrace();
			result.append("el:" + REQUEST_ERROR);
		} catch (ConnectException ex) {
			if (isToast)
				toastMsg("未能连接服务器，请确保手机网络正常(C14)");
			ex.printStackTrace();
			result.append("el:" + REQUEST_ERROR);
		} catch (SocketTimeoutException ex) {
			if (isToast)
				toastMsg("未能连接服务器，请确保手机网络正常(C15)");
			ex.printStackTrace();
			result.append("el:" + REQUEST_ERROR);
		} catch (Exception ex) {
			if (isToast)
				toastMsg("未能连接服务器，请确保手机网络正常(C16)");
			ex.printStackTrace();
			if (HOST_ERROR.equals(ex.getMessage()))
				result.append("el:" + ex.getMessage());
			else
				result.append("el:" + REQUEST_ERROR);
		} finally {
			// Closes the stream left open when reading or the retry threw.
			if (in != null) {
				try {
					in.close();
				} catch (Exception exx) {
				}
			}
		}
		return result.toString();
	}

	/**
	 * 读取输入流
	 * 
	 * @param reuqestMethod
	 *            请求方式：GET或POST
	 * @param urlPath
	 *            URL路径
	 * @param data
	 *            请求数据
	 * @throws Exception
	 */
	private InputStream getStream(String reuqestMethod, String urlPath,
			String data, Integer ntimeout) throws Exception {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		// With no active network, or one that is not available, this throws. The message is not
		// HOST_ERROR, so getString reports the generic request error.
		if (mNetworkInfo != null) {
			if (!mNetworkInfo.isAvailable()) {
				throw new Exception("请打开手机网络");
			}
		} else {
			throw new Exception("请打开手机网络");
		}

		InputStream is = null;
		HttpURLConnection conn = null;
		String application = urlPath.split("/")[3];

		URL u = new URL(urlPath);
		if (REQUEST_METHOD_GET.equals(reuqestMethod) && data != null
				&& !"".equals(data)) {
			if (urlPath.contains("?")) {
				u = new URL(urlPath + "&" + data);
			} else {
				u = new URL(urlPath + "?" + data);
			}
		}
		conn = (HttpURLConnection) u.openConnection();
		LogUtil.i("urlts===" + conn.getURL());
		// A one-element array lets the watchdog thread see the flag that is set once the response
		// code arrives.
		final boolean[] answered = { false };// 本次请求是否已有响应
		if (conn.getURL().toString().contains("loadPersonIcon")) {
		} else {
			// 30秒后仍未响应则断开连接
			final HttpURLConnection httpURLConnection =  conn ;
			// Watchdog: if there is still no response after 30000 ms, it disconnects, toasts C13
			// and stops the page's progress indicator. On success it just sleeps out and does
			// nothing.
			new Thread() {
						public void run() {
							try {
								sleep(30000);
								if (!answered[0]) {
									httpURLConnection.disconnect();
									if (isToast)
										toastMsg("未能连接服务器，请确保手机网络正常(C13)");
									stopProgressbar();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
		}
		if (REQUEST_METHOD_POST.equals(reuqestMethod)) {
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			// POST defaults to a form-urlencoded body. The upload case below replaces Content-type
			// with multipart and passes the file name in a "fileFileName" header.
			conn.setRequestProperty("Content-type",
					"application/x-www-form-urlencoded;charset="
							+ CHARSET_NAME);
			if (data.startsWith(UPLOAD_FILE)
					&& data.length() > UPLOAD_FILE.length()) {
				conn.setRequestProperty("connection", "Keep-Alive");
				conn.setRequestProperty("Content-type",
						"multipart/form-data;boundary=" + FILE_BOUNDARY);
				// The name keeps its leading slash: "uploadFile:/sdcard/a.jpg#" gives "/a.jpg"
				// once the "#" is removed.
				String fileName = data.substring(data.lastIndexOf("/"));
				if (fileName.endsWith("#")) {
					fileName = fileName.substring(0, fileName.length() - 1);
				}
				conn.setRequestProperty("fileFileName", fileName);
			} else {
				// The length is the byte count of data in the platform default charset, matching
				// what writeBytes sends for ASCII data.
				conn.setRequestProperty("Content-length", data.getBytes().length + "");
			}
		} else if (REQUEST_METHOD_GET.equals(reuqestMethod)) {
			conn.setRequestProperty("Content-type", "text/html;charset="
					+ CHARSET_NAME);
		} else {
			// Any method other than GET or POST is rejected before connecting.
			throw new Exception(NO_SUCH_REQUEST_METHOD_ERROR + ":"
					+ reuqestMethod);
		}
		if (ntimeout != null) {
			conn.setConnectTimeout(ntimeout);
		}

		conn.setRequestMethod(reuqestMethod);
		String urlStr = u.getProtocol() + "://" + u.getHost() + ":"
				+ u.getPort() + "/" + application + "/";
		// Cookies are attached only after a first 200 response has created the cons entry for this
		// key. JSESSIONID and loginInfo go in as separate Cookie values.
		if (cons.containsKey(urlStr)) {
			if(cons.get(urlStr).getSessionId()!=null){
				conn.addRequestProperty("Cookie", JSESSIONID + "="
						+ cons.get(urlStr).getSessionId());
			}
			if(logininfo!=null){
				conn.addRequestProperty("Cookie", LOGIN_INFO + "="
						+ logininfo);
			}
		}

		// A connect failure is only printed here and turns off toasts for this instance. The error
		// then surfaces from the later calls that need the connection.
		try {
			conn.connect();
		} catch (Exception ex) {
			ex.printStackTrace();
			isToast = false;
		}
		if (REQUEST_METHOD_POST.equals(reuqestMethod)) {
			DataOutputStream out = new DataOutputStream(
					conn.getOutputStream());
			if (data.startsWith(UPLOAD_FILE)
					&& data.length() > UPLOAD_FILE.length()) {
				String fp = data.substring(UPLOAD_FILE.length());
				if (fp.endsWith("#")) {
					fp = fp.substring(0, fp.length() - 1);
					LogUtil.i("取有井号文件读取字符流路径");
				}
				File f = new File(fp);

				if (!f.exists()) {
					throw new Exception(EXC_FILE_NOT_EXIST
							+ f.getAbsolutePath());
				}
				// Writes a single multipart part named "file". The file name is written as UTF-8
				// bytes because writeBytes keeps only the low byte of each char.
				out.writeBytes("--" + FILE_BOUNDARY + "\r\n");
				out.writeBytes("Content-Disposition: form-data; "
						+ "name=\"file\"; filename=" + "\"");
				out.write(f.getName().getBytes("UTF-8"));// 文件名按UTF-8字节写入
				out.writeBytes("\"" + "\r\n");
				out.writeBytes("Content-Type: application/octet-stream"
						+ "\r\n");
				out.writeBytes("Content-length: " + f.length() + "\r\n");
				out.writeBytes("\r\n");
				// The whole file is buffered in memory before it is written to the request.
				FileInputStream fin = new FileInputStream(f);
				ByteArrayOutputStream fout = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int n = 0;
				while ((n = fin.read(b)) != -1) {
					fout.write(b, 0, n);
				}
				fin.close();
				byte[] fb = fout.toByteArray();

				out.write(fb);
				out.writeBytes("\r\n");
				out.writeBytes("--" + FILE_BOUNDARY + "--\r\n");
			} else {
				out.writeBytes(data);
			}
			out.flush();
			out.close();
		}
		// The first getResponseCode waits for the response headers; setting answered afterwards
		// leaves the watchdog idle.
		conn.getResponseCode();
		answered[0] = true;
		// A non-200 status is stored in responseCode and thrown as HOST_ERROR, which getString
		// returns as "el:" plus that message.
		if (conn.getResponseCode() != 200) {
			responseCode = conn.getResponseCode();
			LogUtil.i("================getResponseCode:"+conn.getResponseCode());
			AppLog.debug("Net","请求服务器异常，响应码:"+ conn.getResponseCode());
			throw new Exception(HOST_ERROR);
		}

		// The entry for a key is created only after a 200 response, so the first request to an
		// application never carries cookies.
		if (!cons.containsKey(urlStr)) {
			Connection c = new Connection(urlStr, u.getProtocol(),
					u.getHost(), u.getPort() + "", application);
			cons.put(urlStr, c);
		}
		String sessionId = "";
		// 如果不存在，则重新获取
		if (cons.get(urlStr).getSessionId() == null) {
			String cookieValue = "";
			Map<String, List<String>> hs = conn.getHeaderFields();
			List<String> cookies = hs.get("Set-Cookie");
			if (cookies == null)
				cookies = hs.get("set-cookie");
			if (cookies == null)
				cookies = hs.get("Set-cookie");
			if (cookies == null)
				cookies = hs.get("set-Cookie");
			if (cookies == null)
				cookies = hs.get("SET-COOKIE");
			if (cookies != null && cookies.size() > 0) {
				for (String s : cookies) {
					cookieValue = cookieValue + s + ";";
				}
			}
			cons.get(urlStr).setCookies(cookieValue);
			
			// "JSESSIONID=abc; Path=/;" splits on "JSESSIONID=" to "abc; Path=/;", then on ";" to
			// "abc".
			if(cons.get(urlStr).getSessionId() == null && cookieValue.contains(JSESSIONID)){
				sessionId = cookieValue.split(JSESSIONID + "=")[1]
						.split(";")[0];
				cons.get(urlStr).setSessionId(sessionId);
			}
			if(logininfo == null && cookieValue.contains(LOGIN_INFO)){
				logininfo =cookieValue.split(LOGIN_INFO + "=")[1].split(";")[0];
			}
		}
		// Second pass for the case where the session id was already known but loginInfo has not
		// yet been captured.
		if(logininfo == null){
			String cookieValue = "";
			Map<String, List<String>> hs = conn.getHeaderFields();
			List<String> cookies = hs.get("Set-Cookie");
			if (cookies == null)
				cookies = hs.get("set-cookie");
			if (cookies == null)
				cookies = hs.get("Set-cookie");
			if (cookies == null)
				cookies = hs.get("set-Cookie");
			if (cookies == null)
				cookies = hs.get("SET-COOKIE");
			if (cookies != null && cookies.size() > 0) {
				for (String s : cookies) {
					cookieValue = cookieValue + s + ";";
				}
				LogUtil.i("cookieValue received");
			}
			if(logininfo == null && cookieValue.contains(LOGIN_INFO)){
				logininfo =cookieValue.split(LOGIN_INFO + "=")[1].split(";")[0];
			}
		}
		try{
		// The HTTP Date header is parsed with the Date(String) constructor; a missing or
		// unparsable header falls back to the device time.
		loadTime= new Date(conn.getHeaderField("Date")).getTime();
		}catch(Exception e){
			loadTime=System.currentTimeMillis();
		}
		// The same time is stored on the cons entry and in the instance field read by getLoadTime.
		cons.get(urlStr).setLoadTime(loadTime);
		is = conn.getInputStream();
		// 请求成功
		serverFlag = true;

		return is;
	}

	/**
	 * Posts the toast through the first activity in DmApplication's list, so it can be called from
	 * background threads such as the watchdog.
	 */
	private void toastMsg(final String msg) {
		Activity activity = DmApplication.getInstance()
				.getActivityList().get(0);
		if (activity != null)
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
				}
			});

	}

	/**
	 * Acts only when more than one activity is open: the newest activity, cast to HplusActivity,
	 * runs the page's progressStop function if it exists.
	 */
	private void stopProgressbar() {
		int acSize = DmApplication.getInstance().getActivityListSize();
		if (acSize > 1) {
			HplusActivity ea = (HplusActivity) DmApplication.getInstance()
					.getActivityList().get(acSize - 1);
			ea.runOnUiThread(new Runnable() {
				public void run() {
					if (ea != null && ea.getTopWebView() != null) {
						ea.loadUrl("javascript:if(typeof progressStop=='function'){progressStop();}");
					}
				}
			});
		}
	}

	/**
	 * Session record for one application key. URL, protocol, host, port and application are fixed
	 * at construction; getStream writes only the session id, cookies and load time.
	 */
	class Connection {
		private String url = null;
		private String protocol = null;
		private String host = null;
		private String port = null;
		private String application = null;
		private String sessionId = null;
		/**
		 * The joined Set-Cookie string from the response that last filled in the session, e.g.
		 * "a=1; Path=/;b=2;".
		 */
		private String cookies = null;
		private Long loadTime = null;

		public Connection(String url, String protocol, String host, String port,
				String application) {
			this.url = url;
			this.protocol = protocol;
			this.host = host;
			this.port = port;
			this.application = application;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getProtocol() {
			return protocol;
		}

		public void setProtocol(String protocol) {
			this.protocol = protocol;
		}

		public String getApplication() {
			return application;
		}

		public void setApplication(String application) {
			this.application = application;
		}

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

		public String getCookies() {
			return cookies;
		}

		public void setCookies(String cookies) {
			this.cookies = cookies;
		}

		public Long getLoadTime() {
			return loadTime;
		}

		public void setLoadTime(Long loadTime) {
			this.loadTime = loadTime;
		}
	}

}
