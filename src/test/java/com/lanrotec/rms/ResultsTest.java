package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.DmNotificationActivity;
import com.lanrotec.rms.mobile.util.TwoDimensionCode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 5, 6, 45, 46: activity results reach the plugin that asked; the notification page; QR codes. */
public class ResultsTest extends AppTestBase {

	@Test
	public void scanResultThroughReflectPluginAnswersEminSuccessFunc() throws Exception {
		HplusActivity activity = start();
		IWebview page = activity.getTopWebView();
		SDK.execFeature(page, "ReflectPlugin", "execute", new JSONArray("[\"com.lanrotec.rms.mobile.util.ScanPlugin\",\"scan\",\"\"]"));
		idle();
		// With no scanner package installed, the page gets an install prompt.
		assertEquals("请安装扫描软件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		PackageInfo zxing = new PackageInfo();
		zxing.packageName = "com.google.zxing.client.android";
		shadowOf(activity.getPackageManager()).installPackage(zxing);
		exec("INSERT INTO Parameter(id,value) VALUES('serverip','127.0.0.1')", "INSERT INTO Parameter(id,value) VALUES('serverport','18080')");
		// The package is present, but checkActivities makes the scan intent unresolvable. That
		// gives the second dialog.
		shadowOf(app).checkActivities(true);
		SDK.execFeature(page, "ReflectPlugin", "execute", new JSONArray("[\"com.lanrotec.rms.mobile.util.ScanPlugin\",\"scan\",\"\"]"));
		idle();
		assertEquals("没找到可用的扫描软件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		shadowOf(app).checkActivities(false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The download link is built from the serverip and serverport Parameter rows.
		assertEquals("http://127.0.0.1:18080/meris/apks/BarcodeScanner4.1.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		SDK.execFeature(page, "ReflectPlugin", "execute", new JSONArray("[\"com.lanrotec.rms.mobile.util.ScanPlugin\",\"scan\",\"\"]"));
		idle();
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RMS-\"42\""));
		// Quotes in the scan result are escaped inside the JS string.
		assertEquals("javascript:eminSuccessFunc(\"RMS-\\\"42\\\"\");", lastScript(page, "eminSuccessFunc"));
	}

	@Test
	public void pickedPhotoThroughDmPluginIsStoredInDialogResponse() throws Exception {
		HplusActivity activity = start();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/p1.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		// The content query registered below answers with this path.
		Rows.row = new Object[] { photo.getAbsolutePath() };
		ShadowContentResolver.registerProviderInternal("media", Robolectric.setupContentProvider(Rows.class));
		// The same bridge object a page script would call.
		DmPlugin bridge = (DmPlugin) shadowOf(activity.getTopWebView().obtainWebview()).getJavascriptInterface("DmPlugin");
		bridge.execute("com.lanrotec.rms.mobile.util.MediaPlugin", "selectPhoto", "{\"targetType\":\"person\",\"targetId\":42,\"fromId\":\"7\"}");
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		JSONArray rows = new JSONArray(sql("SELECT fromId,targetType,targetId,msgtype,content,mediaName FROM DialogResponse"));
		// targetId is stored as the string "42". toString escapes slashes.
		assertEquals("{\"fromId\":\"7\",\"targetType\":\"person\",\"targetId\":\"42\",\"msgtype\":\"IMG\",\"content\":\""
				+ photo.getAbsolutePath().replace("/", "\\/") + "\",\"mediaName\":\"p1.jpg\"}", rows.getJSONObject(0).toString());
		awaitScript(activity.getTopWebView(), "loadDialog()");
	}

	@Test
	public void notificationActivityOpensMessagePage() {
		start();
		DmNotificationActivity notice = Robolectric.buildActivity(DmNotificationActivity.class).setup().get();
		idle();
		assertEquals("file:///android_asset/apps/Rmsmui/www/page/sys/msgMgt.html", notice.getTopWebView().getOriginalUrl());
	}

	@Test
	public void qrCodeIsWrittenReadableUnderAppFolder() throws Exception {
		HplusActivity activity = start();
		String path = new TwoDimensionCode().create(activity, "{\"text\":\"共振派-42\",\"fileName\":\"q1\",\"width\":60}");
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/Rms/QRCode/q1.png", path);
		BufferedImage image = ImageIO.read(new File(path));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
		assertEquals("共振派-42", text);
		// This pixel must be opaque black.
		assertEquals(0xff000000, image.getRGB(10, 10) | 0);
		// The path is relative to external storage and has no ".png".
		assertEquals("true", new TwoDimensionCode().fileExist(activity, "Android/data/Rms/QRCode/q1"));
		// Empty text answers "" and writes no file.
		assertEquals("", new TwoDimensionCode().create(activity, "{\"text\":\"\",\"fileName\":\"q2\",\"width\":200}"));
		assertTrue(!new File(path.replace("q1", "q2")).exists());
	}
}
