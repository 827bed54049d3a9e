package com.lanrotec.rms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanrotec.rms.mobile.plt.DmApplication;
import com.lanrotec.rms.mobile.plt.DmDbHelper;
import com.lanrotec.rms.mobile.rmsa.HplusActivity;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockWebServer;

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
	protected MockWebServer server;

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

	/** Starts the app's server (okhttp's mockwebserver) on the settings' address. */
	protected MockWebServer startServer() throws IOException {
		server = new MockWebServer();
		server.start(InetAddress.getByName(app.getString(R.string.server_ip)),
				Integer.parseInt(app.getString(R.string.server_port)));
		return server;
	}

	@After
	public void stopServer() throws IOException {
		if (server != null) {
			server.shutdown();
		}
	}

	/** Waits, running the main thread's tasks, until the condition holds. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits until the page was given a script containing text, and returns it. */
	protected static String awaitScript(IWebview webview, String text) throws InterruptedException {
		await(text + " in " + webview.getScripts(), () -> lastScript(webview, text) != null);
		return lastScript(webview, text);
	}

	protected static String lastScript(IWebview webview, String text) {
		String found = null;
		for (String script : webview.getScripts()) {
			if (script.contains(text)) {
				found = script;
			}
		}
		return found;
	}

	/** Waits until select answers rows, and returns them. */
	protected static String awaitRows(String select) throws InterruptedException {
		await("rows of " + select, () -> sql(select).startsWith("[{"));
		return sql(select);
	}
}
