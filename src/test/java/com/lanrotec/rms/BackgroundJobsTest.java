package com.lanrotec.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.plugin.MessagePlugin;
import com.lanrotec.rms.mobile.rmsa.receiver.ClockService;
import com.lanrotec.rms.mobile.rmsa.receiver.MessageService;
import com.lanrotec.rms.mobile.rmsa.worksign.WorkSignService;
import com.lanrotec.rms.mobile.util.DevicePlugin;
import com.lanrotec.rms.mobile.util.FileTool;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs 8, 16, 26, 30, 31: billboard image, person icons, message alarm, boot receiver, SMS inbox. */
public class BackgroundJobsTest extends AppTestBase {

	private static byte[] bytes(String s) {
		return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	@Test
	public void billboardImageIsSavedAtReturnedPath() throws Exception {
		startServer().setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// Echoing the file name lets each saved file be matched to its request: "image
				// b1.png" is 12 bytes.
				return new MockResponse().setBody(request.getPath().replace("/rms/system/billboard!loadImg?fileName=", "image "));
			}
		});
		HplusActivity activity = start();
		DmPlugin bridge = new DmPlugin(activity);
		// The local path is answered at once while the download runs in the background, so file
		// lengths are awaited below.
		String path = bridge.execute("com.lanrotec.rms.mobile.rmsa.plugin.BillBoardImgDownload", "getImgPath",
				"http://127.0.0.1:18080/rms/system/billboard!loadImg?fileName=b1.png");
		String second = bridge.execute("com.lanrotec.rms.mobile.rmsa.plugin.BillBoardImgDownload", "getImgPath",
				"http://127.0.0.1:18080/rms/system/billboard!loadImg?fileName=b2.png");
		// The file is stored under the fileName parameter in Android/data/Rms/billboard.
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/Rms/billboard/b1.png", path);
		await("billboard images", () -> new File(path).length() == 12 && new File(second).length() == 12);
		assertEquals("image b1.png", new String(Files.readAllBytes(new File(path).toPath())));
		assertEquals("image b2.png", new String(Files.readAllBytes(new File(second).toPath())));
	}

	@Test
	public void personIconsArriveInPath() throws Exception {
		startServer().enqueue(new MockResponse().setBody(new Buffer().write(bytes("ZIP-bytes"))));
		HplusActivity activity = start();
		File zip = new File(Environment.getExternalStorageDirectory(), "Android/data/Rms/icons/pi.zip");
		// The bytes land at the given path as received, without being unpacked.
		new FileTool().downloadPersonIcons(activity, zip.getAbsolutePath());
		// 9 is the length of "ZIP-bytes".
		await("person icons", () -> zip.length() == 9);
		assertArrayEquals(bytes("ZIP-bytes"), Files.readAllBytes(zip.toPath()));
		assertEquals("/rms/system/person!loadPersonIcons", server.takeRequest().getPath());
	}

	@Test
	public void messageAlarmRunsLoadMessageAndIsCancelled() throws Exception {
		startServer().enqueue(new MockResponse().setBody(
				"[{\"id\":5,\"status\":0,\"content\":\"会议通知\",\"lastModifyTime\":\"1700000000500\"}]"));
		HplusActivity activity = start();
		new MessagePlugin().uiStartAlarm(activity, "");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm repeats every MessagePlugin.interval.
		assertEquals(MessagePlugin.interval, alarm.getIntervalMs());
		Intent run = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(MessageService.class.getName(), run.getComponent().getClassName());
		Robolectric.buildService(MessageService.class, run).create().startCommand(0, 1);
		// MessageService stores rows off the main thread, so rows are awaited.
		assertEquals("[{\"id\":\"5\",\"content\":\"会议通知\"}]", awaitRows("SELECT id,content FROM Message"));
		assertEquals("/rms/system/message!mobileLoadMessageOld?data=0", server.takeRequest().getPath());
		MessagePlugin.cancelAlarm(activity);
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void bootRearmsReminderAndClock() {
		// Every day is a working day, so the reminder arms whatever day the boot happens on.
		exec("INSERT INTO AttendanceTime(id,onDutyTimeRange,offDutyTimeRange) VALUES('1','08:00-09:00','17:30-18:00')",
				"INSERT INTO AttendanceConfig(code,value) VALUES('ReminderTime','10')",
				"INSERT INTO AttendanceConfig(code,value) VALUES('WorkingDay','1,2,3,4,5,6,7')");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
		StringBuilder started = new StringBuilder();
		// Collects the started class names so a failure shows what was scheduled.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			started.append(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()).append(' ');
		}
		assertTrue(started.toString(), started.toString().contains(WorkSignService.class.getName()));
		assertTrue(started.toString(), started.toString().contains(ClockService.class.getName()));
	}

	@Test
	public void inboxSmsAnswersProviderRows() throws Exception {
		HplusActivity activity = start();
		// Values follow the projection order address, body, date, and the count must match it.
		Rows.row = new Object[] { "10086", "余额提醒", "1700000000000" };
		ShadowContentResolver.registerProviderInternal("sms", Robolectric.setupContentProvider(Rows.class));
		JSONArray rows = new JSONArray(new DevicePlugin().getInboxSMS(activity, ""));
		assertEquals("[{\"address\":\"10086\",\"body\":\"余额提醒\",\"date\":\"1700000000000\"}]", rows.toString());
	}
}
