package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.HXPlugin;
import com.lanrotec.rms.mobile.util.AppUpdate;
import com.lanrotec.rms.mobile.util.CustomDialog;
import com.lanrotec.rms.mobile.util.DmNotificationActivity;
import com.lanrotec.rms.mobile.util.FileDownloadPlugin;
import com.lanrotec.rms.mobile.util.FileTool;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 26 to 29 and 31: messages, app update, person icon zip, file downloads, file deletion. */
public class ServerJobsTest extends AppTestBase {

	/**
	 * Runs pending main-thread work first, so a dialog posted by a plugin call is showing before
	 * it is looked up. Fails unless the latest dialog is a CustomDialog.
	 */
	private static CustomDialog shownCustomDialog() {
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomDialog);
		return (CustomDialog) dialog;
	}

	@Test
	public void messagesAreLoadedSinceLastTimeAndNewOnesNotified() throws Exception {
		// On the first load, dtime is still at its start value of 0, so the old-messages endpoint
		// is called. Message 2 has status 1 and must not be stored. dtime must become 100.
		startServer().enqueue(new MockResponse().setBody("[{\"id\":1,\"status\":0,\"content\":\"旧消息\",\"lastModifyTime\":\"100\"},"
				+ "{\"id\":2,\"status\":1,\"content\":\"已删\",\"lastModifyTime\":\"90\"}]"));
		// The second load asks for changes since dtime=100. Its HTML content must reach the
		// notification ticker as plain text, with the tags and &nbsp; removed.
		server.enqueue(new MockResponse().setBody("[{\"id\":3,\"status\":0,\"content\":\"<p>新&nbsp;任务</p>\",\"lastModifyTime\":\"200\"}]"));
		// A reply starting with "e:" is returned to the caller unchanged and must leave dtime at
		// 200.
		server.enqueue(new MockResponse().setBody("e:服务器忙"));
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		DmPlugin bridge = new DmPlugin(activity);
		NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		assertEquals("success", bridge.execute("com.lanrotec.rms.mobile.rmsa.plugin.MessagePlugin", "uiLoadMessage", ""));
		assertEquals("/rms/system/message!mobileLoadMessageOld?data=0", server.takeRequest().getPath());
		assertEquals("[{\"id\":\"1\",\"newStatus\":\"0\"}]", sql("SELECT id,newStatus FROM Message"));
		assertEquals("[{\"value\":\"100\"}]", sql("SELECT value FROM Parameter WHERE id='dtime'"));
		// The first, catch-up load raises no notification.
		assertEquals(0, shadowOf(notices).getAllNotifications().size());
		awaitScript(page, "displayRedPoint()");

		assertEquals("success", bridge.execute("com.lanrotec.rms.mobile.rmsa.plugin.MessagePlugin", "uiLoadMessage", ""));
		assertEquals("/rms/system/message!mobileLoadMessageNew?data=100", server.takeRequest().getPath());
		assertEquals("[{\"value\":\"200\"}]", sql("SELECT value FROM Parameter WHERE id='dtime'"));
		Notification notice = shadowOf(notices).getAllNotifications().get(0);
		assertEquals("共振派提醒：新任务", notice.tickerText.toString());
		assertEquals(DmNotificationActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		awaitScript(page, "loadOneNewMessage()");

		assertEquals("e:服务器忙", bridge.execute("com.lanrotec.rms.mobile.rmsa.plugin.MessagePlugin", "uiLoadMessage", ""));
		assertEquals("[{\"value\":\"200\"}]", sql("SELECT value FROM Parameter WHERE id='dtime'"));
	}

	@Test
	public void updateCheckAndVersionNumbering() throws Exception {
		// The server's whole JSON answer must reach checkAppUpdateResult as one escaped string
		// argument.
		startServer().enqueue(new MockResponse().setBody("{\"version\":\"10300\",\"desc\":\"it's new\"}"));
		HplusActivity activity = start();
		new AppUpdate().check(activity, "");
		assertEquals("javascript:if(typeof checkAppUpdateResult=='function')checkAppUpdateResult(\"{\\\"version\\\":\\\"10300\\\",\\\"desc\\\":\\\"it's new\\\"}\");",
				awaitScript(activity.getTopWebView(), "checkAppUpdateResult("));
		// The check sends the installed version code, 10203.
		assertEquals("/meris/system!apkdown?appcode=rms&version=10203", server.takeRequest().getPath());
		assertEquals("10203", new AppUpdate().getAppVersionCode(activity, ""));
		// A name maps to a code with two digits for each part after the first: 2.10.5 gives 2, 10,
		// 05, so 21005.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.10.5";
		assertEquals("21005", new AppUpdate().getVersion(activity, ""));
		// A name with only two parts gives 999999.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.10";
		assertEquals("999999", new AppUpdate().getVersion(activity, ""));
	}

	@Test
	public void confirmedUpdateDownloadsApkAndInstalls() throws Exception {
		startServer().enqueue(new MockResponse().setBody("APK-bytes"));
		HplusActivity activity = start();
		// required is false here, so the no button offers the old version and yes downloads and
		// installs.
		new HXPlugin().apkUpdateConfirm(activity, "{\"required\":false,\"needToRestart\":false,\"content\":\"修复\",\"apkSize\":\"2M\"}");
		CustomDialog dialog = shownCustomDialog();
		assertEquals("更新内容：\n修复", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		assertEquals("使用旧版", ((TextView) dialog.findViewById(R.id.no)).getText().toString());
		dialog.findViewById(R.id.yes).performClick();
		await("install", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The 9-byte body "APK-bytes" must be saved whole as Rms.apk.
		File apk = new File(Environment.getExternalStorageDirectory(), "Rms.apk");
		assertEquals(9, apk.length());
		// The download request carries no version parameter, unlike the check.
		assertEquals("/meris/system!apkdown?appcode=rms", server.takeRequest().getPath());

		// Declining this dialog must go on with checkUser() and close the dialog.
		new HXPlugin().confirmDialog(activity, "2M");
		shownCustomDialog().findViewById(R.id.no).performClick();
		assertEquals("javascript:checkUser();", lastScript(activity.getTopWebView(), "checkUser"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forcedUpdateRefusedExitsTheApp() {
		HplusActivity activity = start();
		// For a forced update, the no button exits the process with status 0 and finishes the
		// activity.
		new HXPlugin().ForceUpdate(activity, "2M");
		CustomDialog dialog = shownCustomDialog();
		assertEquals("退出应用", ((TextView) dialog.findViewById(R.id.no)).getText().toString());
		assertEquals(0, exitStatusOf(() -> dialog.findViewById(R.id.no).performClick()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void headIconZipIsDownloadedThenDecompressed() throws Exception {
		// The 3-byte body "ZIP" must be saved as pi.zip before the page is told to decompress it.
		startServer().enqueue(new MockResponse().setBody("ZIP"));
		HplusActivity activity = start();
		new AppUpdate().downHeadIconZIP(activity, "");
		awaitScript(activity.getTopWebView(), "RMS.decompressHeadZIP()");
		File zip = new File(Environment.getExternalStorageDirectory(), "Android/data/Rms/downloads/img/personIcons/pi.zip");
		assertEquals(3, zip.length());
		assertEquals("/rms/system/person!loadPersonIcons", server.takeRequest().getPath());
	}

	@Test
	public void fileDownloadAnswersFinishDownload() throws Exception {
		startServer().enqueue(new MockResponse().setBody("PDF-DATA").addHeader("Content-Type", "application/pdf"));
		// A text/plain reply is the server's own error text and reaches finishDownload as a quoted
		// string. A reply with no content type, or a 404, gives the fixed 'el:' error instead.
		server.enqueue(new MockResponse().setBody("文件'b.doc'不存在").addHeader("Content-Type", "text/plain;charset=UTF-8"));
		server.enqueue(new MockResponse().setBody("x"));
		server.enqueue(new MockResponse().setResponseCode(404));
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		// Type ref downloads through file!downloadFile, and type doc through
		// document!downloadDocument.
		new FileDownloadPlugin().start(activity, "{\"type\":\"ref\",\"id\":5,\"name\":\"a.pdf\"}");
		String done = awaitScript(page, "finishDownload(");
		// The file JSON arrives as a quoted string. The tokenizer unwraps the string, and the
		// result is then parsed as an object.
		JSONObject file = new JSONObject((String) new JSONTokener(done.substring("javascript:finishDownload(".length())).nextValue());
		assertEquals(5, file.getLong("id"));
		assertEquals(8, new File(file.getString("path")).length());
		assertTrue(file.getString("path").endsWith("/Android/data/Rms/file/a.pdf"));
		assertEquals("/rms/file/file!downloadFile?id=5", server.takeRequest().getPath());
		// Clearing the scripts makes the next awaitScript match only the next finishDownload call.
		page.getScripts().clear();
		new FileDownloadPlugin().start(activity, "{\"type\":\"doc\",\"id\":6,\"name\":\"b.doc\"}");
		assertEquals("javascript:finishDownload(\"文件'b.doc'不存在\");", awaitScript(page, "finishDownload("));
		assertEquals("/rms/file/document!downloadDocument?id=6", server.takeRequest().getPath());
		page.getScripts().clear();
		new FileDownloadPlugin().start(activity, "{\"type\":\"doc\",\"id\":7,\"name\":\"c.doc\"}");
		assertEquals("javascript:finishDownload('el:服务器下载异常');", awaitScript(page, "finishDownload("));
		page.getScripts().clear();
		new FileDownloadPlugin().start(activity, "{\"type\":\"doc\",\"id\":8,\"name\":\"d.doc\"}");
		assertEquals("javascript:finishDownload('el:服务器下载异常');", awaitScript(page, "finishDownload("));
	}

	@Test
	public void filesAndHeaderAreDeleted() throws Exception {
		HplusActivity activity = start();
		File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/Rms/tmp/sub");
		dir.mkdirs();
		File a = new File(dir, "a.txt");
		File b = new File(dir.getParentFile(), "b.txt");
		a.createNewFile();
		b.createNewFile();
		// Called through the bridge on the parent folder: files there and in its subfolders must
		// both go.
		new DmPlugin(activity).execute("com.lanrotec.rms.mobile.util.FileTool", "deleteFiles", dir.getParent());
		assertFalse(a.exists());
		assertFalse(b.exists());
		File head = new File(dir, "head.png");
		head.createNewFile();
		FileTool.checkAndDelHeader(activity, head.getAbsolutePath());
		assertFalse(head.exists());
		// A folder that does not exist must not throw.
		new FileTool().deleteFiles(activity, "/no/such/dir");
	}
}
