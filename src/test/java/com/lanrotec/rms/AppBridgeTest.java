package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.lanrotec.rms.mobile.plt.DmApp;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.EmptyActivity;
import com.igexin.sdk.PushManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 9, 14 to 19: DmApp, Getui alias, device numbers, log, image compression, reflective calls. */
public class AppBridgeTest extends AppTestBase {

	@Test
	public void dmAppAnswersVersionsStringsAndPagePaths() throws Exception {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		// execFeature answers JSON, so a found string comes back quoted, while an unknown resource
		// name answers an unquoted empty string.
		assertEquals("\"共振派\"", SDK.execFeature(page, "DmApp", "getString", new JSONArray("[\"app_name\"]")));
		assertEquals("", SDK.execFeature(page, "DmApp", "getString", new JSONArray("[\"no_such_string\"]")));
		SDK.execFeature(page, "DmApp", "setBackButtonFunc", new JSONArray("[\"goBack\"]"));
		assertEquals("goBack", activity.getBackButtonFunc());
		// This is the object the page itself calls, so its getters can be checked directly.
		DmApp dmApp = (DmApp) shadowOf(page.obtainWebview()).getJavascriptInterface("DmApp");
		assertEquals("1.2.3", dmApp.getVersionAppName());
		assertEquals(10203, dmApp.getVersionAppCode());
		assertEquals(35, dmApp.getVersionSdk());
		assertEquals("file:///android_asset/apps/Rmsmui/", dmApp.getPageRootPath());
		dmApp.setUrlParams("id=3");
		assertEquals("id=3", dmApp.getUrlParams());
	}

	@Test
	public void dmAppClosesActivitiesExitsAndAborts() throws Exception {
		HplusActivity first = start();
		SDK.openWebview(first.getTopWebView(), "www/page/main.html", "main");
		HplusActivity second = Robolectric.buildActivity(HplusActivity.class).setup().get();
		// Both HplusActivity instances are alive here, so the list holds two.
		assertEquals(2, new DmApp(second).getActivityListSize());
		// Index 0 counts from the newest activity: the second one finishes and the first keeps
		// running.
		new DmApp(second).finishActivityDesc(0);
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
		new DmApp(first).backForResult("saved");
		assertEquals("saved", app.getBackresult());
		new DmApp(first).backRun();

		// exitApp asks the runtime to quit through the main page's script and also kills the
		// process. ShadowProcess only records the kill, so the test JVM survives.
		SDK.execFeature(second.getTopWebView(), "DmApp", "exitApp", new JSONArray());
		assertEquals("javascript:plus.runtime.quit()", lastScript(SDK.obtainWebview("Rmsmui", "main"), "quit"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// abortApp with an empty message reaches System.exit(0). exitStatusOf stops the exit and
		// hands back its status.
		assertEquals(0, exitStatusOf(() -> new DmApp(second).abortApp(second, "")));
	}

	@Test
	public void getuiAliasIsBoundAndUnboundForTheUser() throws Exception {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		DmApp dmApp = (DmApp) shadowOf(page.obtainWebview()).getJavascriptInterface("DmApp");
		// Binding sets the alias and a single tag, both equal to the user id.
		dmApp.bindGetuiAlias("u7");
		assertEquals("u7", PushManager.getInstance().getAlias());
		assertEquals(Arrays.asList("u7"), PushManager.getInstance().getTags());
		// A User row exists before unbinding. The BAlias calls below show how unbinding answers
		// when nothing is bound or no user is left.
		exec("INSERT INTO User(id,name) VALUES('u7','李四')");
		dmApp.unbindGetuiAlias();
		assertNull(PushManager.getInstance().getAlias());

		// The first unbind answers "true". A second one answers "false" because the alias is
		// already gone.
		assertEquals("true", SDK.execFeature(page, "BAlias", "bindAlias", new JSONArray("[\"u7\"]")));
		assertEquals("true", SDK.execFeature(page, "BAlias", "unbindAlias", new JSONArray()));
		assertEquals("false", SDK.execFeature(page, "BAlias", "unbindAlias", new JSONArray()));
		exec("DELETE FROM User");
		// With no User row, unbinding still answers "false".
		assertEquals("false", SDK.execFeature(page, "BAlias", "unbindAlias", new JSONArray()));
	}

	@Test
	public void deviceNumbersDropCountryCode() throws Exception {
		HplusActivity activity = start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS,
				Manifest.permission.READ_PHONE_NUMBERS);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("+8613800000000");
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setDeviceId("860000000000001");
		// The page gets the line number without its +86 prefix: "+8613800000000" becomes
		// "13800000000".
		assertEquals("\"13800000000\"", SDK.execFeature(activity.getTopWebView(), "DevicePlugin", "getCellNumber", new JSONArray()));
		// The reflective path answers number, IMSI and IMEI joined by commas, without JSON
		// quoting. The number keeps its prefix.
		assertEquals("+8613800000000,460001234567890,860000000000001",
				new DmPlugin(activity).execute("com.lanrotec.rms.mobile.util.DevicePlugin", "getNumberImsiImei", ""));
		// A three-digit IMSI is answered as null while the other two fields stay as they are.
		shadowOf(tm).setSubscriberId("460");
		assertEquals("+8613800000000,null,860000000000001",
				new DmPlugin(activity).execute("com.lanrotec.rms.mobile.util.DevicePlugin", "getNumberImsiImei", ""));
	}

	@Test
	public void logPluginPrintsAndCallsBack() throws Exception {
		IWebview page = start().getTopWebView();
		// printSync hands nothing back to the page.
		assertNull(SDK.execFeature(page, "LogPlugin", "printSync", new JSONArray("[\"hello\"]")));
		SDK.execFeature(page, "LogPlugin", "printAsync", new JSONArray("[\"cb1\",\"done\"]"));
		// printAsync reports through callbackFromNative with status 1 and keepCallback false, so
		// the page callback runs once.
		assertEquals("plus.bridge.callbackFromNative(\"cb1\",{status:1,message:[\"done\"],keepCallback:false});",
				lastScript(page, "cb1"));
	}

	@Test
	public void imageIsCompressedTo80PixelPng() throws Exception {
		IWebview page = start().getTopWebView();
		File big = new File(Environment.getExternalStorageDirectory(), "big.png");
		// A 200 by 100 source ends up 80 by 80, so the aspect ratio is not kept.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", big);
		String path = SDK.execFeature(page, "PicPlugin", "compressImageSync", new JSONArray().put("file://" + big));
		String expected = Environment.getExternalStorageDirectory() + "/Android/data/com.lanrotec.rms/temp/temp.png";
		// The result is always the same temp.png path, and the JSON answer escapes each slash as
		// \/.
		assertEquals("\"" + expected.replace("/", "\\/") + "\"", path);
		assertEquals(path, SDK.execFeature(page, "PicPlugin", "compressImageSync", new JSONArray().put(big.getPath())));
		BufferedImage small = ImageIO.read(new File(expected));
		assertEquals(80, small.getWidth());
		assertEquals(80, small.getHeight());
	}

	@Test
	public void reflectiveCallsAnswerResultsAndErrors() throws Exception {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		// Success answers a quoted JSON string, and failures are named ClassNotFound or
		// NoSuchMethod. Two arguments instead of three answer the unquoted text "execute error".
		assertEquals("\"10203\"", SDK.execFeature(page, "ReflectPlugin", "execute",
				new JSONArray("[\"com.lanrotec.rms.mobile.util.AppUpdate\",\"getAppVersionCode\",\"\"]")));
		assertEquals("\"ClassNotFound : com.lanrotec.Nothing\"", SDK.execFeature(page, "ReflectPlugin", "execute",
				new JSONArray("[\"com.lanrotec.Nothing\",\"run\",\"\"]")));
		assertEquals("execute error", SDK.execFeature(page, "ReflectPlugin", "execute", new JSONArray("[\"a\",\"b\"]")));
		DmPlugin bridge = new DmPlugin(activity);
		assertEquals("NoSuchMethod : nope", bridge.execute("com.lanrotec.rms.mobile.util.AppUpdate", "nope", ""));
		// A class that exists on the classpath is still answered as ClassNotFound.
		assertEquals("ClassNotFound : java.lang.Object", bridge.execute("java.lang.Object", "toString", ""));
		// executeForFunc calls ok with the quoted result or fail with the error text. The script
		// arrives later, so it is awaited.
		bridge.executeForFunc("com.lanrotec.rms.mobile.util.AppUpdate", "getAppVersionCode", "", "ok", "fail");
		assertEquals("javascript:ok(\"10203\");", awaitScript(page, "ok("));
		bridge.executeForFunc("com.lanrotec.rms.mobile.util.AppUpdate", "nope", "", "ok", "fail");
		assertEquals("javascript:fail(\"NoSuchMethod : nope\");", awaitScript(page, "fail("));
		// Called off the main thread, the script is only posted. It is not there when the thread
		// ends, and appears once awaitScript idles the main looper.
		Thread js = new Thread(() -> bridge.executeForFunc("com.lanrotec.rms.mobile.util.AppUpdate", "nope", "", "ok", "late"));
		js.start();
		js.join();
		assertNull(lastScript(page, "late("));
		awaitScript(page, "late(");
		File dir = new File(Environment.getExternalStorageDirectory(), "q");
		dir.mkdirs();
		// The apostrophe has to reach the script intact inside its double-quoted argument.
		new File(dir, "it's.txt").createNewFile();
		bridge.executeForFunc("com.lanrotec.rms.mobile.util.FilePlugin", "loadSdcardFiles", dir.getPath(), "ok", "fail");
		// An empty file is listed as 0.00K.
		assertTrue(awaitScript(page, "it's").endsWith(":it's.txt:0.00K\");"));
		bridge.executeForFunc("com.lanrotec.rms.mobile.rmsa.plugin.HXPlugin", "stopWaitingDialog", "", "ok", "fail");
		// A method with no result answers ok(null).
		awaitScript(page, "ok(null);");
		bridge.executeForFunc("com.lanrotec.rms.mobile.util.FileDownloadPlugin", "start", "", "ok", "fail");
		// start with empty arguments fails with the JSONException text.
		awaitScript(page, "fail(\"org.json.JSONException");

		// The class name is lower case as it stands.
		bridge.execute("com.lanrotec.rms.mobile.util.openEmptyActUtil", "openEmptyAct", "");
		Intent empty = shadowOf(activity).getNextStartedActivity();
		assertEquals(EmptyActivity.class.getName(), empty.getComponent().getClassName());
		// EmptyActivity finishes itself as soon as it is set up.
		assertTrue(Robolectric.buildActivity(EmptyActivity.class, empty).setup().get().isFinishing());
	}
}
