package com.lanrotec.rms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrotec.rms.mobile.plt.DmCrashExceptionHandler;
import com.lanrotec.rms.mobile.plt.DmPlugin;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;
import com.lanrotec.rms.mobile.util.AppLog;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.internal.sdk.SDK;

import org.json.JSONArray;
import org.junit.Test;

/** Jobs 7, 10, 12, 13: crash records, DmDbHelper through the bridge, AppLog rows, shared preferences. */
public class LocalDataTest extends AppTestBase {

	@Test
	public void uncaughtExceptionIsRecordedThenHandedOn() throws Exception {
		Throwable[] handedOn = new Throwable[1];
		// The handler in place before init must still get the exception after it is recorded.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		DmCrashExceptionHandler.init(app);
		Thread crash = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crash.start();
		// join makes sure both handlers have run before the checks.
		crash.join();
		assertEquals("boom", handedOn[0].getMessage());
		assertTrue(sql("SELECT info FROM EminAppException").contains("java.lang.IllegalStateException: boom"));
	}

	@Test
	public void sqlsRunInOneTransactionAndFailuresAnswerElAndAreRecorded() throws Exception {
		IWebview page = start().getTopWebView();
		// The single argument is the array of statements.
		assertEquals("\"success\"", SDK.execFeature(page, "DmDbHelper", "executeSqls", new JSONArray(
				"[[\"INSERT INTO Team(id,name) VALUES('1','一部')\",\"INSERT INTO Team(id,name) VALUES('2','二部')\"]]")));
		String failed = SDK.execFeature(page, "DmDbHelper", "executeSqls", new JSONArray(
				"[[\"INSERT INTO Team(id,name) VALUES('3','三部')\",\"INSERT INTO NoSuchTable VALUES(1)\"]]"));
		// The error is a JSON string holding "el:" and the SQLite message.
		assertTrue(failed, failed.startsWith("\"el:no such table: NoSuchTable"));
		// Team 3 is absent: the failing second statement rolls back the first. NULL columns read
		// as "".
		assertEquals("[{\"id\":\"1\",\"easeMobId\":\"\"},{\"id\":\"2\",\"easeMobId\":\"\"}]",
				SDK.execFeature(page, "DmDbHelper", "selectSql", new JSONArray("[\"SELECT id,easeMobId FROM Team ORDER BY id\"]")));
		assertTrue(sql("SELECT info FROM EminAppException").contains("no such table: NoSuchTable"));
		// selectSql errors start with el: with no surrounding quotes.
		assertTrue(SDK.execFeature(page, "DmDbHelper", "selectSql", new JSONArray("[\"SELECT * FROM Nothing\"]")).startsWith("el:"));
	}

	@Test
	public void jsonRowsAreInsertedAndVersionKept() throws Exception {
		IWebview page = start().getTopWebView();
		// The null element is skipped, and the missing cellnumber reads as "".
		assertEquals("\"success\"", SDK.execFeature(page, "DmDbHelper", "insertJsonArrayString", new JSONArray()
				.put("Person").put("[{\"id\":\"8\",\"name\":\"王五\",\"cellnumber\":\"139\"},null,{\"id\":\"9\",\"name\":\"赵六\"}]")));
		assertEquals("[{\"name\":\"王五\",\"cellnumber\":\"139\"},{\"name\":\"赵六\",\"cellnumber\":\"\"}]",
				sql("SELECT name,cellnumber FROM Person ORDER BY id"));
		assertTrue(SDK.execFeature(page, "DmDbHelper", "insertJsonArrayString", new JSONArray().put("Person").put("{oops"))
				.startsWith("el:"));
		assertTrue(SDK.execFeature(page, "DmDbHelper", "insertJsonArrayString", new JSONArray().put("Person")
				.put("[{\"id\":\"8\",\"name\":\"重复\"}]")).startsWith("\"el:UNIQUE constraint failed"));
		assertEquals("true", SDK.execFeature(page, "DmDbHelper", "setDbVersion", new JSONArray("[5]")));
		assertEquals("5", SDK.execFeature(page, "DmDbHelper", "getDbVersion", new JSONArray()));
	}

	@Test
	public void appLogWritesEachLevel() throws Exception {
		// The stored apostrophe reads back as a double quote. The null message adds no row, so
		// five calls leave four rows.
		AppLog.debug("Net", "it's up");
		AppLog.info("Dialog", "login");
		AppLog.warn("Dialog", "retry");
		AppLog.error("Http", "500");
		AppLog.error("Http", null);
		assertEquals("[{\"level\":\"debug\",\"type\":\"Net\",\"loginfo\":\"it\\\"s up\"},{\"level\":\"info\",\"type\":\"Dialog\",\"loginfo\":\"login\"},"
				+ "{\"level\":\"warn\",\"type\":\"Dialog\",\"loginfo\":\"retry\"},{\"level\":\"error\",\"type\":\"Http\",\"loginfo\":\"500\"}]",
				sql("SELECT level,type,loginfo FROM AppLog ORDER BY id"));
	}

	@Test
	public void sharedPrefIntsThroughReflectiveCalls() {
		HplusActivity activity = start();
		DmPlugin bridge = new DmPlugin(activity);
		// DmPlugin calls the named class and method by reflection. An unset int reads "0", and
		// setInt's argument is "key,value".
		assertEquals("0", bridge.execute("com.lanrotec.rms.mobile.plt.DmSharedPref", "getInt", "pageVersion"));
		assertSame(null, bridge.execute("com.lanrotec.rms.mobile.plt.DmSharedPref", "setInt", "pageVersion,3"));
		assertEquals("3", bridge.execute("com.lanrotec.rms.mobile.plt.DmSharedPref", "getInt", "pageVersion"));
	}
}
