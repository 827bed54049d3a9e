package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.lanrotec.rms.mobile.plt.DmNoticeService;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.rmsa.worksign.GpsSignInPlugin;
import com.lanrotec.rms.mobile.rmsa.worksign.WorkSignService;
import com.lanrotec.rms.mobile.rmsa.worksign.WorkSignTool;
import com.lanrotec.rms.mobile.util.GpsLocationPlugin;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 42 to 44: attendance reminders, sign-in location, location. */
public class AttendanceLocationTest extends AppTestBase {

	@Before
	public void attendanceSettings() {
		// With on-duty ending 09:00 and a 10-minute reminder, the morning reminder is 08:50; 18:00
		// gives 17:50. Working days are 1 to 5.
		exec("INSERT INTO AttendanceTime(id,onDutyTimeRange,offDutyTimeRange) VALUES('1','08:30-09:00','17:30-18:00')",
				"INSERT INTO AttendanceConfig(code,value) VALUES('ReminderTime','10')",
				"INSERT INTO AttendanceConfig(code,value) VALUES('WorkingDay','1,2,3,4,5')");
		// finishinit is static. Clearing it makes setting() read the config again.
		WorkSignTool.finishinit = false;
	}

	private static long at(int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds so times compare exactly.
		c.clear();
		c.set(2026, Calendar.DECEMBER, day, hour, minute);
		return c.getTimeInMillis();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** The reminder that setting arms at the given time (December 2026: the 9th is a Wednesday). */
	private long reminderAt(long now) {
		WorkSignTool.setting(app, now);
		// The alarm fires 500 ms after the reminder minute, so subtracting 500 gives the whole
		// minute.
		return alarms().peekNextScheduledAlarm().triggerAtTime - 500;
	}

	@Test
	public void nextReminderForEachPartOfTheWeek() {
		assertEquals(at(9, 8, 50), reminderAt(at(9, 7, 0)));
		assertEquals(at(9, 17, 50), reminderAt(at(9, 12, 0)));
		// Once the day's off-duty reminder has passed, the next one is the following morning.
		assertEquals(at(10, 8, 50), reminderAt(at(9, 19, 0)));
		// From Friday evening, and on Saturday and Sunday, the next reminder is Monday the 14th.
		assertEquals(at(14, 8, 50), reminderAt(at(11, 19, 0)));
		assertEquals(at(14, 8, 50), reminderAt(at(12, 10, 0)));
		assertEquals(at(14, 8, 50), reminderAt(at(13, 10, 0)));
		exec("UPDATE AttendanceConfig SET value='1,2,3,4,5,6,7' WHERE code='WorkingDay'");
		WorkSignTool.finishinit = false;
		// With all seven days working, Sunday the 13th gets its own morning reminder.
		assertEquals(at(13, 8, 50), reminderAt(at(13, 7, 0)));
		// Each call replaces the earlier alarm, so only one stays scheduled.
		assertEquals(1, alarms().getScheduledAlarms().size());
	}

	@Test
	public void reminderNotifiesAndItsClickOpensTheApp() throws Exception {
		HplusActivity activity = start();
		assertEquals("success", new DmPlugin(activity).execute(GpsSignInPlugin.class.getName(), "remind", ""));
		Intent remind = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(WorkSignService.class.getName(), remind.getComponent().getClassName());
		Robolectric.buildService(WorkSignService.class, remind).create().startCommand(0, 1);
		Intent notice = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DmNoticeService.class, notice).create().startCommand(0, 1);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(5);
		assertEquals("考勤提醒", shadowOf(n).getContentTitle());
		assertEquals("考勤：时间差不多了，该去打卡啦", shadowOf(n).getContentText());
		n.contentIntent.send();
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(HplusActivity.class.getName(), open.getComponent().getClassName());
	}

	private void deviceAt(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The fix time 08:55 on the 9th is the time the answers carry.
		l.setTime(at(9, 8, 55));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	private void networkDown() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void signInAnswersLocationWithItsOwnAddressOrNonet() throws Exception {
		HplusActivity activity = start();
		deviceAt(31.2304, 121.4737);
		GpsSignInPlugin plugin = new GpsSignInPlugin();
		// signIn answers "" at once and delivers the location later as a signInResult script.
		// Cutting the network after the call still lets it arrive, with the address null.
		assertEquals("", plugin.signIn(activity, ""));
		networkDown();
		// Fields are time|longitude|latitude|address, with longitude before latitude.
		assertEquals("javascript:signInResult(\"2026-12-09 08:55:00|121.4737|31.2304|null\");",
				awaitScript(activity.getTopWebView(), "signInResult("));
		// With no network at call time, "nonet" is answered at once.
		assertEquals("nonet", new GpsSignInPlugin().signIn(activity, ""));
	}

	@Test
	public void locationAnswersBaiduLocationElseFailure() throws Exception {
		HplusActivity activity = start();
		assertEquals("", new GpsLocationPlugin().startLocation(activity, ""));
		// With no known location, the failure text is delivered instead.
		assertEquals("javascript:locationResult(\"百度与系统定位均失败！\");", awaitScript(activity.getTopWebView(), "locationResult("));
		deviceAt(39.9, 116.4);
		new GpsLocationPlugin().startLocation(activity, "");
		assertEquals("javascript:locationResult(\"2026-12-09 08:55:00|116.4|39.9|null\");",
				awaitScript(activity.getTopWebView(), "116.4"));
		networkDown();
		assertTrue(new GpsLocationPlugin().startLocation(activity, "").equals("nonet"));
	}
}
