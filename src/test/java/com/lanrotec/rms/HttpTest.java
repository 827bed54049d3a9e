package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.lanrotec.rms.mobile.plt.DmHttpRequest;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.LoginPlugin;
import com.lanrotec.rms.mobile.util.HttpPlugin;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 23 to 25: HttpPlugin, DmHttpRequest and LoginPlugin against the app's server. */
public class HttpTest extends AppTestBase {
	/**
	 * Port 18099, used in some tests below, has no server behind it, so those calls take the
	 * failure paths.
	 */
	private static final String BASE = "http://127.0.0.1:18080";
	/**
	 * Auto-login answer for sessionTimeoutLogsInWithUserRowAndRetries. Its id, person name,
	 * mobilephone and organize name are expected back in the User row as id, name, cellnumber and
	 * orgName.
	 */
	private static final String USER = "{\"id\":\"u9\",\"person\":{\"name\":\"王五\",\"gender\":\"男\",\"password\":\"p2\",\"mobilephone\":\"139\","
			+ "\"imsi\":\"i2\",\"imei\":\"e2\"},\"organize\":{\"id\":\"o1\",\"name\":\"研发\"},\"company\":{\"id\":\"c1\",\"name\":\"公司\"}}";

	/** Serves the given answers in order to the requests for a path, the login answer to auto-login. */
	private void serve(String login, String path, String... answers) throws Exception {
		// Matching requests use up one answer each, in order. Once the queue is empty, or the path
		// does not match, "none" is served.
		Queue<String> queue = new ArrayDeque<String>(java.util.Arrays.asList(answers));
		startServer().setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// The login check comes before the prefix check, so auto-login never uses up a
				// queued answer. This matters for the "/meris/" prefix, which the login path also
				// starts with.
				if (request.getPath().contains("mobileAutoLogin")) {
					return new MockResponse().setBody(login);
				}
				String answer = request.getPath().startsWith(path) && !queue.isEmpty() ? queue.poll() : "none";
				// Every non-login answer sets JSESSIONID=s1, so the next request can be checked
				// for the cookie.
				return new MockResponse().setBody(answer).addHeader("Set-Cookie", "JSESSIONID=s1; Path=/");
			}
		});
	}

	/**
	 * The stored user that auto-login sends, and that a failed login must delete.
	 */
	private void insertUser() {
		exec("INSERT INTO User(id,name,password,cellnumber,imsi,imei) VALUES('u1','李四','p','138','i','e')");
	}

	@Test
	public void sendHttpCallsBackAsyncAndSyncAndKeepsCookie() throws Exception {
		// /rms/a, /rms/b and /rms/c take the three answers in that order.
		serve("", "/rms/", "{\"a\":1}", "[2]", "e:it's 3");
		IWebview page = start().getTopWebView();
		SDK.execFeature(page, "HttpPlugin", "sendHttp", new JSONArray().put(new org.json.JSONObject("{\"url\":\"" + BASE
				+ "/rms/a\",\"type\":\"GET\",\"timeout\":5000,\"data\":\"1\",\"success\":\"ok\",\"error\":\"bad\",\"async\":true,\"backIndex\":0}")));
		// A JSON body reaches the callback as a literal with status 200. The typeof guard keeps a
		// missing callback from throwing.
		assertEquals("javascript:if(typeof ok=='function'){ok({\"a\":1},200);}", awaitScript(page, "ok("));
		// For GET, the data is sent as the query parameter "data".
		assertEquals("/rms/a?data=1", server.takeRequest().getPath());
		SDK.execFeature(page, "HttpPlugin", "sendHttp", new JSONArray().put(new org.json.JSONObject("{\"url\":\"" + BASE
				+ "/rms/b\",\"type\":\"POST\",\"timeout\":5000,\"data\":\"x y\",\"success\":\"ok2\",\"error\":\"bad\",\"async\":false,\"backIndex\":4}")));
		// The second argument here is 4, the backIndex, where the async call above passed 200.
		assertTrue(awaitScript(page, "ok2(").endsWith("ok2([2],4);}"));
		RecordedRequest post = server.takeRequest();
		// The POST body is form-encoded, with the space written as %20 rather than "+".
		assertEquals("data=x%20y", post.getBody().readUtf8());
		// The cookie set by the first answer comes back unchanged, Path attribute included.
		assertEquals("JSESSIONID=s1; Path=/", post.getHeader("Cookie"));
		SDK.execFeature(page, "HttpPlugin", "sendHttp", new JSONArray().put(new org.json.JSONObject("{\"url\":\"" + BASE
				+ "/rms/c\",\"type\":\"GET\",\"timeout\":5000,\"data\":\"\",\"success\":\"ok3\",\"error\":\"bad\",\"async\":true,\"backIndex\":0}")));
		// A body that is not JSON is passed as a quoted JS string.
		assertEquals("javascript:if(typeof ok3=='function'){ok3(\"e:it's 3\",200);}", awaitScript(page, "ok3("));
		SDK.execFeature(page, "HttpPlugin", "sendHttp", new JSONArray().put(new org.json.JSONObject("{\"url\":\"http://127.0.0.1:18099/rms/d\","
				+ "\"type\":\"GET\",\"timeout\":5000,\"data\":\"\",\"success\":\"ok4\",\"error\":\"bad4\",\"async\":false,\"backIndex\":0}")));
		// Connection failure calls the error callback with the fixed text 请求失败.
		awaitScript(page, "bad4('请求失败')");
	}

	@Test
	public void noLoginInfoLogsInAgainAndRetries() throws Exception {
		// Expected order: GET gets noLoginInfo, login, GET retry gets ["again"]. Then POST gets
		// noLoginInfo, login, POST retry gets "done".
		serve("{}", "/rms/", "noLoginInfo", "[\"again\"]", "noLoginInfo", "done");
		start();
		insertUser();
		assertEquals("[\"again\"]", new HttpPlugin().getRequest(BASE + "/rms/list", "data=0"));
		server.takeRequest();
		RecordedRequest login = server.takeRequest();
		assertEquals("POST /meris/person!mobileAutoLogin", login.getMethod() + " " + login.getPath());
		// The login body is one form field "data" holding URL-encoded JSON; %7B is "{".
		assertTrue(login.getBody().readUtf8().startsWith("data=%7B"));
		assertEquals("/rms/list?data=0", server.takeRequest().getPath());
		assertEquals("done", new HttpPlugin().postRequest(BASE + "/rms/save", "{id:1}"));
		// Skips the first POST and the login that follows it.
		server.takeRequest();
		server.takeRequest();
		RecordedRequest retried = server.takeRequest();
		assertEquals("POST", retried.getMethod());
		// The retry resends the same encoded form body.
		assertEquals("data=%7Bid%3A1%7D", retried.getBody().readUtf8());
	}

	@Test
	public void failedAutoLoginClearsUserAndAnswersNoLoginInfo() throws Exception {
		// "e:-1" from login deletes the stored user, and the caller gets the original noLoginInfo.
		serve("e:-1", "/rms/", "noLoginInfo");
		start();
		insertUser();
		assertEquals("noLoginInfo", new HttpPlugin().getRequest(BASE + "/rms/list", ""));
		assertEquals("[]", sql("SELECT * FROM User"));
	}

	@Test
	public void loginAnsweringNoLoginInfoIsTriedOnce() throws Exception {
		serve("noLoginInfo", "/rms/", "noLoginInfo", "noLoginInfo");
		start();
		insertUser();
		assertEquals("noLoginInfo", new HttpPlugin().getRequest(BASE + "/rms/list", ""));
		// Three requests in all: the call, one login and one retry. A second noLoginInfo starts no
		// further login.
		assertEquals(3, server.getRequestCount());
	}

	@Test
	public void filesAreDownloadedAndUploaded() throws Exception {
		// "file-text" is 9 bytes, which the download wait below checks for.
		serve("", "/rms/", "file-text", "uploaded");
		IWebview page = start().getTopWebView();
		SDK.execFeature(page, "HttpPlugin", "downloadFile", new JSONArray().put(BASE + "/rms/f?id=1").put("docs/a.txt"));
		// The relative target path is resolved under Android/data/com.lanrotec.rms on external
		// storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanrotec.rms/docs/a.txt");
		await("download", () -> saved.length() == 9);
		File up = new File(Environment.getExternalStorageDirectory(), "up.txt");
		Files.write(up.toPath(), "hello".getBytes());
		// Takes the download request so the next takeRequest is the upload.
		server.takeRequest();
		new HttpPlugin().uploadFile(BASE + "/rms/upload", up.getAbsolutePath());
		RecordedRequest upload = server.takeRequest();
		assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
		assertTrue(upload.getBody().readUtf8().contains("name=\"up.txt\""));
		// A download from the dead port must not throw. The sleep and idle let its background and
		// posted work finish inside this test.
		new HttpPlugin().downloadFile("http://127.0.0.1:18099/rms/f", "docs/b.txt");
		Thread.sleep(1000);
		idle();
	}

	@Test
	public void loadStringUnwrapsResultsAndErrorsAndKeepsSession() throws Exception {
		// For /meris/: a status-0 envelope, a status -1 envelope, then a plain body.
		serve("", "/meris/", "{\"status\":0,\"desc\":\"\",\"result\":\"[1,2]\"}", "{\"status\":-1,\"desc\":\"无权限\"}", "plain");
		HplusActivity activity = start();
		DmHttpRequest http = new DmHttpRequest(activity);
		// Status 0 answers the "result" field as it is.
		assertEquals("[1,2]", http.loadString("GET", BASE + "/meris/a", "x=1"));
		assertEquals("/meris/a?x=1", server.takeRequest().getPath());
		// A non-zero status answers "el:" plus "desc".
		assertEquals("el:无权限", http.loadString("POST", BASE + "/meris/b", "y=2"));
		RecordedRequest second = server.takeRequest();
		assertEquals("y=2", second.getBody().readUtf8());
		// This client sends back the cookie without its Path attribute.
		assertEquals("JSESSIONID=s1", second.getHeader("Cookie"));
		assertTrue(Long.parseLong(http.getLoadTime()) > 0);
		// After clearing the session for this base URL, the next request carries no Cookie header.
		http.clearSessionId(BASE + "/meris/");
		assertEquals("plain", http.openLongCon("GET", BASE + "/meris/c", ""));
		assertNull(server.takeRequest().getHeader("Cookie"));
		assertEquals("el:未能连接服务器，请确保手机网络正常", http.loadString("GET", "http://127.0.0.1:18099/meris/a", ""));
		// A queue dispatcher replaces ours so the enqueued 500 is what gets served.
		server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher());
		server.enqueue(new MockResponse().setResponseCode(500));
		// HTTP 500 answers "el:" plus HOST_ERROR, and a toast with code C16 follows once the main
		// looper idles.
		assertEquals("el:" + DmHttpRequest.HOST_ERROR, new DmHttpRequest(activity).loadString("GET", BASE + "/meris/d", ""));
		idle();
		assertEquals("未能连接服务器，请确保手机网络正常(C16)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hungRequestIsCutAfter30SecondsAfterAnAnsweredOne() throws Exception {
		serve("", "/meris/", "answered");
		DmHttpRequest http = new DmHttpRequest(start());
		assertEquals("answered", http.loadString("GET", BASE + "/meris/a", ""));
		server.setDispatcher(new okhttp3.mockwebserver.QueueDispatcher());
		server.enqueue(new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.NO_RESPONSE));
		// The hung request must be cut at about 30 seconds. The 40 second limit makes the test
		// fail if it never is.
		assertEquals("el:未能连接服务器，请确保手机网络正常", Executors.newSingleThreadExecutor()
				.submit(() -> http.loadString("GET", BASE + "/meris/b", "")).get(40, TimeUnit.SECONDS));
	}

	@Test
	public void sessionTimeoutLogsInWithUserRowAndRetries() throws Exception {
		serve(USER, "/meris/data", "noLoginInfo", "fresh");
		HplusActivity activity = start();
		// Inserted after start(). The login answer then replaces this row (u1 becomes u9).
		insertUser();
		assertEquals("fresh", new DmHttpRequest(activity).loadString("GET", BASE + "/meris/data", ""));
		server.takeRequest();
		RecordedRequest login = server.takeRequest();
		assertEquals("POST /meris/person!mobileAutoLogin", login.getMethod() + " " + login.getPath());
		assertTrue(login.getBody().readUtf8().startsWith("data=%7B"));
		assertEquals("[{\"id\":\"u9\",\"name\":\"王五\",\"cellnumber\":\"139\",\"orgName\":\"研发\"}]",
				sql("SELECT id,name,cellnumber,orgName FROM User"));
	}

	@Test
	public void loginReplacesUserOrClearsItOnMinusOne() throws Exception {
		serve("e:-1", "/none");
		// With no User row, login still answers "e:-1" without failing.
		assertEquals("e:-1", LoginPlugin.login(app, "127.0.0.1", 18080));
		insertUser();
		assertEquals("e:-1", LoginPlugin.login(app, "127.0.0.1", 18080));
		assertEquals("[]", sql("SELECT * FROM User"));
	}

	@Test
	public void loadFileSavesAndUploadFilesJoinsAnswers() throws Exception {
		serve("", "/meris/", "ABC", "{\"success\":true,\"id\":1}", "{\"success\":true,\"id\":2}", "{\"success\":false}");
		HplusActivity activity = start();
		DmHttpRequest http = new DmHttpRequest(activity);
		File dir = new File(Environment.getExternalStorageDirectory(), "dl");
		// The query is passed separately with its leading "?". The file name is trimmed, so "
		// a.bin " is saved as a.bin.
		http.downFile(BASE + "/meris/f", "?id=1", dir.getAbsolutePath(), " a.bin ");
		assertEquals("ABC", new String(Files.readAllBytes(new File(dir, "a.bin").toPath())));
		File f1 = new File(dir, "1.txt");
		File f2 = new File(dir, "2.txt");
		Files.write(f1.toPath(), "one".getBytes());
		Files.write(f2.toPath(), "two".getBytes());
		// Paths are joined with "|" and uploaded one by one. The JSON answers are collected into
		// one array.
		assertEquals("[{\"success\":true,\"id\":1},{\"success\":true,\"id\":2}]",
				http.uploadFiles(BASE + "/meris/up?x=1", f1 + "|" + f2));
		// Skips the download request.
		server.takeRequest();
		RecordedRequest upload = server.takeRequest();
		assertTrue(upload.getHeader("Content-type").startsWith("multipart/form-data"));
		assertTrue(upload.getBody().readUtf8().contains("filename=\"1.txt\""));
		// One answer with "success":false makes the whole call answer "uploadfailed".
		assertEquals("uploadfailed", http.uploadFiles(BASE + "/meris/up?x=1", f1.toString()));
	}
}
