package com.lanrotec.rms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts DmApplication (Robolectric does) on a clean database; start() opens HplusActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File DB = new File("/data/data/com.lanrotec.rms/databases/rmsa.db");
	protected DmApplication app;

	@BeforeClass
	public static void cleanDatabase() {
		DB.delete();
	}

	@Before
	public void setUpApp() {
		app = (DmApplication) RuntimeEnvironment.getApplication();
		HplusActivity.whereTo = null;
	}

	@After
	public void dropDatabase() {
		DB.delete();
	}

	protected HplusActivity start() {
		HplusActivity activity = Robolectric.buildActivity(HplusActivity.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String sql(String select) {
		return DmDbHelper.getInstance().selectSql(select);
	}

	protected static String exec(String... sqls) {
		return DmDbHelper.getInstance().executeSqls(sqls);
	}

	/** Waits, running the main thread's tasks, until the page was given a script containing text. */
	protected static String awaitScript(IWebview webview, String text) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			for (String script : webview.getScripts()) {
				if (script.contains(text)) {
					return script;
				}
			}
		}
		throw new AssertionError("no script with " + text + " in " + webview.getScripts());
	}

	/** Waits, running the main thread's tasks, until select answers rows. */
	protected static String awaitRows(String select) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			String rows = sql(select);
			if (rows.startsWith("[{")) {
				return rows;
			}
		}
		throw new AssertionError("no rows for " + select);
	}
}
