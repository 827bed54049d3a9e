package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.lanrotec.rms.mobile.plt.DmDialog;
import com.lanrotec.rms.mobile.plt.DmHttpRequest;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.LaunchShortCut;
import com.lanrotec.rms.mobile.rmsa.plugin.HXPlugin;
import com.lanrotec.rms.mobile.util.FilePlugin;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 4: start, shortcut, back key, picked image; the schema and the feature registry. */
public class StartTest extends AppTestBase {

	@Test
	public void startsOnIndexWithMainViewShownAndSplashGoneAndInterfacesAdded() {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		assertEquals("file:///android_asset/apps/Rmsmui/www/page/index.html", page.getOriginalUrl());
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) root.getChildAt(0);
		// Only the page's view may remain in the frame once the splash is gone.
		assertEquals(1, frame.getChildCount());
		assertEquals(View.VISIBLE, page.obtainMainView().getVisibility());
		WebView webView = page.obtainWebview();
		assertTrue(shadowOf(webView).getJavascriptInterface("DmPlugin") instanceof DmPlugin);
		assertTrue(shadowOf(webView).getJavascriptInterface("DmDialog") instanceof DmDialog);
		assertTrue(shadowOf(webView).getJavascriptInterface("DmHttpRequest") instanceof DmHttpRequest);
		// The application must hold this activity as its only one.
		assertEquals(activity, app.getHplusActivity());
		assertEquals(1, app.getActivityListSize());
	}

	@Test
	public void shortcutRestartsWithAttendanceArgument() {
		HplusActivity first = start();
		new HXPlugin().shortCut(first, "");
		// The shortcut is installed by broadcast. Its click intent is replayed into LaunchShortCut
		// as a launcher would.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		Intent click = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		LaunchShortCut launcher = Robolectric.buildActivity(LaunchShortCut.class, click).setup().get();
		// Launching from the shortcut finishes the running activity and restarts it with the
		// argument "attendance".
		assertTrue(first.isFinishing());
		Intent restart = shadowOf(launcher).getNextStartedActivity();
		HplusActivity second = Robolectric.buildActivity(HplusActivity.class, restart).setup().get();
		idle();
		assertEquals("attendance", second.getTopWebView().obtainApp().obtainRuntimeArgs());
		assertTrue(second.getTopWebView().getOriginalUrl().endsWith("www/page/index.html"));
	}

	@Test
	public void backKeyOnMainPageToastsThenExits() {
		HplusActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// On the index page, back shows no toast.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		SDK.openWebview(activity.getTopWebView(), "www/page/main.html", "main");
		// On main.html, the first back only toasts. The second finishes the activity and kills the
		// process.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pickedImageReachesPage() {
		HplusActivity activity = start();
		new FilePlugin().selectPic(activity, "PIC");
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals(5, picker.requestCode);
		// A file URI reaches the page with its slashes JSON-escaped. The content URI here adds no
		// script and toasts instead.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/none/1")));
		assertEquals("javascript:selectPicResultAndroid(\"\\/sdcard\\/a.png\");", activity.getTopWebView().getScripts().get(0));
		assertEquals(1, activity.getTopWebView().getScripts().size());
		assertEquals("请从图库中选择图片！", ShadowToast.getTextOfLatestToast());
		new FilePlugin().selectVid(activity, "");
		picker = shadowOf(activity).getNextStartedActivityForResult();
		// A video goes to selectFileResult, then to selectPicResultAndroid. The apostrophe stays
		// unescaped because the path is in double quotes.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/it's.mp4")));
		assertEquals("[javascript:selectFileResult(\"\\/sdcard\\/it's.mp4\");, javascript:selectPicResultAndroid(\"\\/sdcard\\/it's.mp4\");]",
				activity.getTopWebView().getScripts().subList(1, 3).toString());
	}

	@Test
	public void schemaTablesExistAfterStart() throws Exception {
		// No activity is started here. The tables, and dtime at 0, must already exist.
		JSONArray tables = new JSONArray(sql("SELECT name FROM sqlite_master WHERE type='table'"));
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < tables.length(); i++) {
			names.append(tables.getJSONObject(i).getString("name")).append(',');
		}
		for (String t : new String[] { "User", "Person", "Team", "Message", "Parameter", "AttendanceTime",
				"AttendanceConfig", "AppLog", "EminAppException", "DialogResponse" }) {
			// The trailing comma stops a table whose name merely starts with t from passing.
			assertTrue(t, names.toString().contains(t + ","));
		}
		assertEquals("[{\"value\":\"0\"}]", sql("SELECT value FROM Parameter WHERE id='dtime'"));
	}

	@Test
	public void featureCalledByNameThroughRegistry() throws Exception {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		// executeSqls takes an array of statement arrays and answers the JSON string "success".
		// selectSql gives every value as a string, as the id "7" shows.
		String done = SDK.execFeature(page, "DmDbHelper", "executeSqls", new JSONArray(
				"[[\"INSERT INTO Person(id,name,cellnumber) VALUES('7','张三','13800000000')\"]]"));
		assertEquals("\"success\"", done);
		String rows = SDK.execFeature(page, "DmDbHelper", "selectSql", new JSONArray("[\"SELECT id,name FROM Person\"]"));
		assertEquals("[{\"id\":\"7\",\"name\":\"张三\"}]", rows);
		assertNotNull(SDK.obtainWebview("Rmsmui", "Rmsmui"));
	}
}
